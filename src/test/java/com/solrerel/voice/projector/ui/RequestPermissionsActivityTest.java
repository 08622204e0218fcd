/*
 * Checks the permission screen that the login screen opens when runtime permissions are denied and
 * overlays are not allowed. shown finds a visible dialog by its message text; asking finds the
 * launched RequestPermissionsActivity that has made a permission request. The test answers that
 * request with one permission granted and the rest denied, then checks that the settings dialog
 * appears only after the answer.
 */
package com.solrerel.voice.projector.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.solrerel.voice.projector.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

/** Started as the login screen starts it: runtime permissions still denied, overlays not allowed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIns.ViewModelFactoryPerApp.class, instrumentedPackages = "androidx.lifecycle")
public class RequestPermissionsActivityTest {
    /**
     * Holds the app and every activity launched through it; closed after each test.
     */
    private StandIns st;

    @Before
    public void setUp() throws Exception {
        st = new StandIns();
    }

    @After
    public void tearDown() throws Exception {
        st.close();
    }

    /**
     * Searches every dialog shown so far, so it also checks isShowing to skip dismissed ones;
     * returns null when none matches.
     */
    private static Dialog shown(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // message may be null for dialogs without a standard message view, which are skipped.
            if (dialog.isShowing() && message != null && message.getText().toString().contains(text)) return dialog;
        }
        return null;
    }

    private RequestPermissionsActivity asking() {
        for (ActivityController<? extends Activity> c : st.activities) {
            // Only an instance that has actually requested permissions counts, so a permission
            // screen that is still starting is not returned.
            if (c.get() instanceof RequestPermissionsActivity && shadowOf(c.get()).getLastRequestedPermission() != null) {
                return (RequestPermissionsActivity) c.get();
            }
        }
        return null;
    }

    @Test
    public void deniedPermissionLeadsToSettingsDialogAndOverlayTypeToItsDialog() throws Exception {
        // Overlays are denied so the overlay dialog shows alongside the permission request.
        ShadowSettings.setCanDrawOverlays(false);
        st.launch(new Intent(st.app, QRCodeLoginActivity.class));
        // The wait needs both, since the request and the "悬浮窗" dialog come up on their own
        // schedules.
        st.await("the permission request and the overlay dialog", () -> asking() != null && shown("悬浮窗") != null);

        RequestPermissionsActivity activity = asking();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission is denied except the first, so a single denial is enough to
        // bring up the settings dialog.
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        results[0] = PackageManager.PERMISSION_GRANTED;
        // Checked before the result is delivered, so the "您拒绝了" dialog is known to come from the
        // denial and not from startup.
        assertNull(shown("您拒绝了"));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertNotNull(shown("您拒绝了"));
    }
}
