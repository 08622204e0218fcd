/*
 * Registers a BroadcastHelper for two outside actions and checks, against Robolectric's record of
 * registered receivers, that it registers once, exported, and that its listener sees only its own
 * actions. Releasing it twice must leave the receiver count where it began and stop delivery.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastHelperTest {

    @Test
    public void receivesOutsideActionsUntilReleased() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> got = new ArrayList<>();
        // Counted before, because the app may already hold other receivers.
        int before = shadowOf(app).getRegisteredReceivers().size();
        BroadcastHelper helper = BroadcastHelper.with(app)
                .addActions("com.TIMETELLER.DOWN", "com.TIMETELLER.UP")
                .setListener((receiver, intent) -> got.add(intent.getAction()));
        helper.register();

        List<ShadowApplication.Wrapper> registered = shadowOf(app).getRegisteredReceivers();
        assertEquals("registered once", before + 1, registered.size());
        ShadowApplication.Wrapper registration = registered.get(registered.size() - 1);
        assertEquals(helper.receiver, registration.broadcastReceiver);
        // Without RECEIVER_EXPORTED the receiver would not get broadcasts from other apps.
        assertTrue("exported to other apps", (registration.flags & Context.RECEIVER_EXPORTED) != 0);

        // as another app sends it: no package set
        app.sendBroadcast(new Intent("com.TIMETELLER.UP"));
        // REPEAT is not among the added actions, so it must not reach the listener.
        app.sendBroadcast(new Intent("com.TIMETELLER.REPEAT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.TIMETELLER.UP"), got);

        helper.release();
        // The second release must be harmless, so release may be called more than once.
        helper.release();
        app.sendBroadcast(new Intent("com.TIMETELLER.DOWN"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.TIMETELLER.UP"), got);
        // The count returning to its start proves release unregistered the one receiver it added.
        assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
    }
}
