/*
 * Sends the app's broadcasts through the application object, either limited to this package or
 * addressed to one receiver class, with an optional map copied into extras. It also answers small
 * device and app questions: screen size, version name, overlay permission, foreground state and
 * orientation.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.solrerel.voice.projector.application.VFApplication;

import java.io.Serializable;
import java.util.Map;

/**
 * 广播与设备信息工具。
 * 应用内的广播只发给本应用（setPackage），由 BroadcastHelper 注册的接收器收到。
 */
public final class BroadcastSender {

    public static void send(String action) {
        sendWithExtras(action, null);
    }

    public static void sendWithExtras(String action, Map<String, ?> extras) {
        // Uses the application object, so it can be called without any Activity.
        Context context = VFApplication.Companion.getApplication();
        Intent intent = new Intent(action);
        // setPackage limits delivery to components of this app.
        intent.setPackage(context.getPackageName());
        putExtras(intent, extras);
        context.sendBroadcast(intent);
    }

    /**
     * 发给清单中注册的指定接收器（显式广播）。
     */
    public static void sendToReceiver(Class<?> receiver, String action, Map<String, ?> extras) {
        Context context = VFApplication.Companion.getApplication();
        // Naming the class makes the intent explicit, so only that receiver gets it.
        Intent intent = new Intent(context, receiver);
        intent.setAction(action);
        putExtras(intent, extras);
        context.sendBroadcast(intent);
    }

    private static void putExtras(Intent intent, Map<String, ?> extras) {
        if (extras == null) {
            return;
        }
        // Long, Integer, Boolean and String are parcelled as their own types, so getLongExtra and
        // the like read them back.
        for (Map.Entry<String, ?> entry : extras.entrySet()) {
            // Every value must be Serializable or this cast throws ClassCastException; a null map
            // adds nothing.
            intent.putExtra(entry.getKey(), (Serializable) entry.getValue());
        }
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels from the given context's resources.
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty string instead of an exception.
            return "";
        }
    }

    /**
     * 是否有悬浮窗权限（Android 6.0 以下安装时即授予）。
     */
    public static boolean canShowOverlay() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(VFApplication.Companion.getApplication());
    }

    /**
     * 应用界面在前台时不发通知：界面上已经能看到最近会话的变化。
     */
    public static boolean isSuppressed() {
        return VFApplication.Companion.getApplication().isAppInForeground();
    }

    /**
     * 竖屏时悬浮窗宽度按内容，横屏时取屏宽的固定比例。
     */
    public static boolean useWrapContentWidth() {
        Context context = VFApplication.Companion.getApplication();
        // True only in portrait; landscape and undefined orientation give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
