/*
 * Shows a short toast from any thread by posting it to a handler bound to the main looper. The
 * application context is captured, so the queued toast does not keep the caller's context.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast 工具：可在任意线程调用，显示总是投递到主线程。
 */
public final class ToastHelper {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(Context context, int resId) {
        Context appContext = context.getApplicationContext();
        mainHandler.post(() -> Toast.makeText(appContext, resId, Toast.LENGTH_SHORT).show());
    }
}
