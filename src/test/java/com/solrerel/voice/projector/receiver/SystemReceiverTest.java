package com.solrerel.voice.projector.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solrerel.voice.projector.StandIns;
import com.solrerel.voice.projector.service.NetWorkerService;
import com.solrerel.voice.projector.service.ReceiveAudioService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemReceiverTest {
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
     * Idling the main looper delivers the broadcast to the receiver, whose service starts are then
     * listed from the shadow's queue.
     */
    private List<String> boot() {
        st.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        for (Intent intent : shadowOf(st.app).getAllStartedServices()) started.add(intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void bootStartsAudioServiceAndNetServiceOnlyWithToken() throws Exception {
        // No account is logged in yet, so only the audio service is started.
        assertEquals(List.of(ReceiveAudioService.class.getName()), boot());
        st.await("the audio service listening on 127.0.0.1:9999", () -> {
            if (st.find(ReceiveAudioService.class) == null) return false;
            try (Socket socket = new Socket()) {
                // Connecting with a 200 ms timeout; a refusal returns false and await() tries
                // again on its next round.
                socket.connect(new InetSocketAddress("127.0.0.1", 9999), 200);
                return true;
            } catch (Exception e) {
                return false;
            }
        });

        st.logIn();
        // await() took the first boot's start off the queue, so this list holds only the second
        // boot's starts.
        assertEquals(List.of(ReceiveAudioService.class.getName(), NetWorkerService.class.getName()), boot());
    }
}
