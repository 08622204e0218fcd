/*
 * Checks and requests Android permissions through the application context. getDenied narrows a
 * list to the permissions not yet granted. request hands them all to RequestPermissionsActivity.
 * requestOverlay starts the overlay request only when BroadcastSender reports the overlay cannot
 * be shown, so calling it when already allowed does nothing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.solrerel.voice.projector.application.VFApplication;
import com.solrerel.voice.projector.ui.RequestPermissionsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限助手：运行时权限与悬浮窗权限都交给 RequestPermissionsActivity 申请。
 */
public final class PermissionHelper {

    /**
     * 返回尚未授予的权限。
     */
    public static List<String> getDenied(String... permissions) {
        Context context = VFApplication.Companion.getApplication();
        // Keeps the input order. No arguments, or all permissions granted, give an empty list.
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public static void request(String... permissions) {
        // Starts from the application context rather than an Activity, passing all the given
        // permissions in one request.
        RequestPermissionsActivity.Companion.startPermissions(VFApplication.Companion.getApplication(), permissions);
    }

    /**
     * 悬浮窗（收到语音时的小窗）需要的权限：没有时从该 Activity 申请。
     */
    public static void requestOverlay(Activity activity) {
        if (!BroadcastSender.canShowOverlay()) {
            RequestPermissionsActivity.Companion.startOverlay(activity);
        }
    }
}
