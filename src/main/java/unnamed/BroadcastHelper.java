/*
 * Wraps one BroadcastReceiver with its IntentFilter and a registered flag. Actions are added
 * first, then setListener stores the callback and registers at once. Every received intent goes to
 * that callback until release unregisters.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * 广播接收器的注册助手：with(context).addActions(...).setListener(...) 即完成注册，
 * release() 注销。
 */
public class BroadcastHelper {
    public final Context context;
    public final IntentFilter filter = new IntentFilter();
    public OnReceiveListener listener;
    public boolean registered = false;
    /**
     * The callback gets this receiver itself together with the intent.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                listener.onReceive(this, intent);
            }
        }
    };

    public interface OnReceiveListener {
        void onReceive(BroadcastReceiver receiver, Intent intent);
    }

    public BroadcastHelper(Context context) {
        // Kept as the application context, so a helper made from an Activity does not hold that
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static BroadcastHelper with(Context context) {
        return new BroadcastHelper(context);
    }

    public BroadcastHelper addActions(String... actions) {
        for (String action : actions) {
            filter.addAction(action);
        }
        return this;
    }

    /**
     * 设置回调并注册（已注册时不重复注册）。
     */
    public BroadcastHelper setListener(OnReceiveListener listener) {
        // Replacing the callback while registered takes effect for later intents without
        // registering again.
        this.listener = listener;
        return register();
    }

    /**
     * Exported, because the PTT key and call state actions come from other apps. The app's own
     * broadcasts are sent to its package only.
     */
    public BroadcastHelper register() {
        // With the flag, repeated register or setListener calls register only once, and release
        // does nothing unless registered.
        if (!registered) {
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
            registered = true;
        }
        return this;
    }

    public void release() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
