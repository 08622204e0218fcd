package com.solrerel.voice.projector.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.solrerel.voice.projector.entity.QuickContact;
import com.solrerel.voice.projector.entity.VFMessage;
import com.solrerel.voice.projector.ui.QRCodeLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import unnamed.AccountPrefs;
import unnamed.DatabaseHolder;
import unnamed.EventBus;
import unnamed.MessageSender;
import unnamed.PttController;
import unnamed.TestRig;

/** Packets of the remote control to ReceiveAudioService on 127.0.0.1:9999: 257 bytes, the type in the last byte. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestRig.PcmTrack.class)
public class RemoteControlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestRig.Chat chat;
    private ServiceController<ReceiveAudioService> remote;
    private Socket socket;
    private OutputStream out;

    @Before
    public void setUp() throws Exception {
        TestRig.reset();
        chat = new TestRig.Chat();
        remote = Robolectric.buildService(ReceiveAudioService.class).create();
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", 9999);
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
        out = socket.getOutputStream();
    }

    @After
    public void tearDown() throws Exception {
        socket.close();
        remote.destroy();
        chat.close();
    }

    /**
     * The flush and the 100 ms real sleep let the service's reader thread take the packet before
     * the test goes on.
     */
    private void send(int type, byte... head) throws Exception {
        byte[] packet = new byte[257];
        System.arraycopy(head, 0, packet, 0, head.length);
        packet[256] = (byte) type;
        out.write(packet);
        out.flush();
        Thread.sleep(100);
    }

    /**
     * Advances only the main looper's virtual clock, which runs its delayed tasks; worker threads
     * still need real time.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tap() throws Exception {
        send(0xFF);
        send(0x00);
    }

    /** Key down held past a second, PCM of the given number of 20 ms frames, key up. */
    private VFMessage holdAndSpeak(int frames) throws Exception {
        long down = System.currentTimeMillis();
        send(0xFF);
        // 1100 ms of looper time, past the one-second hold, so the key down counts as a hold and
        // recording starts.
        idleFor(1100);
        VFMessage message = EventBus.getInstance().recordingMessage;
        assertNotNull("recording started", message);
        assertTrue(PttController.getInstance().isBlocked());
        // the start prompt ends; the recorder waits for it before it takes audio
        idleFor(400);
        // Real time for worker threads after the looper-side prompt end.
        Thread.sleep(200);
        byte[] packet = new byte[257];
        packet[256] = 2;
        // frames * 640 must be a multiple of 256, so frames must be even (two frames are 1280
        // bytes, five packets); otherwise the last arraycopy runs past the array.
        byte[] pcmBytes = new byte[frames * 640];
        for (int f = 0; f < frames; f++) {
            short[] pcm = TestRig.toneFrame(f);
            for (int i = 0; i < 320; i++) {
                pcmBytes[f * 640 + i * 2] = (byte) pcm[i];
                pcmBytes[f * 640 + i * 2 + 1] = (byte) (pcm[i] >> 8);
            }
        }
        // One packet array is reused: bytes 0 to 255 are overwritten each time and type byte 2
        // stays in place.
        for (int at = 0; at < pcmBytes.length; at += 256) {
            System.arraycopy(pcmBytes, at, packet, 0, 256);
            out.write(packet);
        }
        out.flush();
        // The key up comes at least 1.3 s after the key down and at least 300 ms after the audio;
        // with 900 ms already gone it sleeps 400 ms.
        Thread.sleep(Math.max(300, 1300 - (System.currentTimeMillis() - down)));
        send(0x00);
        return message;
    }

    private static QuickContact contact(int code, int type, long id) {
        QuickContact contact = new QuickContact();
        contact.setKeyCode(code);
        contact.setKeyType(type);
        contact.setKeyId(id);
        return contact;
    }

    @Test
    public void digitKeyUpAndATapSignedOutTakeTheirOwnBranches() throws Exception {
        // A contact is stored, yet the up packet below must leave the reply target's id at 0.
        DatabaseHolder.getInstance().getQuickContactDao().replaceAll(Arrays.asList(contact(4, 2, 6004)));
        // a digit key's up (action 0) dials nothing
        send(3, (byte) 5, (byte) 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MessageSender.replyTarget.targetId);

        // a short tap, signed out: the login screen
        AccountPrefs.getInstance().setToken("");
        tap();
        // 600 ms of looper time lets the tap's delayed handling run before the started activity is
        // read.
        idleFor(600);
        assertEquals(QRCodeLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keyHeldWithUnderASecondOfAudioIsNeitherSavedNorSent() throws Exception {
        MessageSender.setReplyTarget(1, chat.data.peerUid);
        // 40 frames of 20 ms is 0.8 s of audio, under a second.
        VFMessage dropped = holdAndSpeak(40);
        TestRig.await("the end of recording", 5_000, () -> !EventBus.getInstance().isRecording());
        // A real second and a looper idle give any save or send time to happen before the checks
        // that none did.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dropped.getContent()).exists());
        assertNull(DatabaseHolder.getInstance().getMessageDao().findMessage(chat.data.accountUid, dropped.getSessionId()));
        assertNull(chat.voiceAtPeer(dropped.getSessionId()));
        assertFalse(PttController.getInstance().isBlocked());
    }

    // the key let go while the start prompt still plays: the recording ends with nothing kept
    @Test
    public void keyReleasedDuringTheStartPromptEndsTheRecording() throws Exception {
        MessageSender.setReplyTarget(1, chat.data.peerUid);
        long down = System.currentTimeMillis();
        send(0xFF);
        // Real time to 1.2 s after the key down, matching a hold.
        Thread.sleep(Math.max(0, 1200 - (System.currentTimeMillis() - down))); // a hold, to the key up
        idleFor(1100); // the hold starts the recording; the prompt plays on
        VFMessage message = EventBus.getInstance().recordingMessage;
        assertNotNull("recording started", message);
        // The key up comes before the 400 ms that holdAndSpeak lets the start prompt run.
        send(0x00);
        TestRig.await("the end of recording", 5_000, () -> !EventBus.getInstance().isRecording());
        assertFalse(new File(message.getContent()).exists());
    }

    // a connection reset by the remote control ends its reader
    @Test
    public void resetConnectionEndsItsReader() throws Exception {
        TestRig.await("the reader", 5_000, () -> readers() > 0);
        // With linger on and a zero timeout, close resets the connection instead of ending it
        // normally.
        socket.setSoLinger(true, 0);
        socket.close();
        TestRig.await("the reader's end", 5_000, () -> readers() == 0);
    }

    /**
     * Counts the live threads whose class is named SocketReaderThread, as listed by
     * getAllStackTraces.
     */
    private static long readers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getSimpleName().equals("SocketReaderThread")).count();
    }
}
