package com.solrerel.voice.projector.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.solrerel.voice.audio.OpusCodec;
import com.solrerel.voice.projector.entity.QuickContact;
import com.solrerel.voice.projector.entity.VFMessage;
import com.solrerel.voice.projector.tv.R;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import unnamed.AccountPrefs;
import unnamed.DatabaseHolder;
import unnamed.EventBus;
import unnamed.HashUtils;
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

    private void send(int type, byte... head) throws Exception {
        byte[] packet = new byte[257];
        System.arraycopy(head, 0, packet, 0, head.length);
        packet[256] = (byte) type;
        out.write(packet);
        out.flush();
        Thread.sleep(100);
    }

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
        idleFor(1100);
        VFMessage message = EventBus.getInstance().recordingMessage;
        assertNotNull("recording started", message);
        assertTrue(PttController.getInstance().isBlocked());
        // the start prompt ends; the recorder waits for it before it takes audio
        idleFor(400);
        Thread.sleep(200);
        byte[] packet = new byte[257];
        packet[256] = 2;
        byte[] pcmBytes = new byte[frames * 640];
        for (int f = 0; f < frames; f++) {
            short[] pcm = TestRig.toneFrame(f);
            for (int i = 0; i < 320; i++) {
                pcmBytes[f * 640 + i * 2] = (byte) pcm[i];
                pcmBytes[f * 640 + i * 2 + 1] = (byte) (pcm[i] >> 8);
            }
        }
        for (int at = 0; at < pcmBytes.length; at += 256) {
            System.arraycopy(pcmBytes, at, packet, 0, 256);
            out.write(packet);
        }
        out.flush();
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
    public void tapsAndDigitKeysReachTheirActions() throws Exception {
        DatabaseHolder.getInstance().getQuickContactDao().replaceAll(Arrays.asList(contact(3, 1, 5003), contact(4, 2, 6004)));

        // a short tap, signed in: the next quick contact becomes the reply target
        tap();
        idleFor(600);
        assertEquals(5003, MessageSender.replyTarget.targetId);
        Thread.sleep(600);

        // digit keys (keycode + 1, action 1 = down) dial their quick contact; other actions and unset digits do not
        send(3, (byte) 5, (byte) 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, MessageSender.replyTarget.targetType);
        assertEquals(6004, MessageSender.replyTarget.targetId);
        send(3, (byte) 4, (byte) 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6004, MessageSender.replyTarget.targetId);
        send(3, (byte) 8, (byte) 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.not_set_quick_contacts), ShadowToast.getTextOfLatestToast());

        // a short tap, signed out: the login screen
        AccountPrefs.getInstance().setToken("");
        tap();
        idleFor(600);
        assertEquals(QRCodeLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doubleTapPlaysTheLastVoiceReceived() throws Exception {
        VFMessage received = new VFMessage();
        received.setSessionId(UUID.randomUUID().toString());
        received.setSourceId(chat.data.peerUid);
        received.setTargetId(chat.data.peerUid);
        received.setTargetType(1);
        received.setPayloadType(6);
        received.setContent(HashUtils.filePathOf(received.getSessionId()));
        received.setTimestamp(System.currentTimeMillis());
        byte[] packets = new byte[25 * 40];
        byte[] packet = new byte[40];
        for (int f = 0; f < 25; f++) {
            OpusCodec.encodeBytes(TestRig.toneFrame(f), packet);
            System.arraycopy(packet, 0, packets, f * 40, 40);
        }
        try (FileOutputStream file = new FileOutputStream(received.getContent())) {
            file.write(packets);
        }
        DatabaseHolder.getInstance().getMessageDao().insert(received);
        TestRig.PcmTrack.written.clear();
        MessageSender.setReplyTarget(1, 5003);
        DatabaseHolder.getInstance().getQuickContactDao().replaceAll(Arrays.asList(contact(1, 1, 6001)));
        tap();
        tap();
        short[] expected = TestRig.decodeFresh(packets);
        TestRig.await("the voice played", 5_000, () -> TestRig.PcmTrack.all().length >= expected.length);
        assertArrayEquals(expected, TestRig.PcmTrack.all());
        idleFor(600);
        assertEquals("no single tap as well", 5003, MessageSender.replyTarget.targetId);
    }

    @Test
    public void keyHeldPastASecondRecords() throws Exception {
        // key down held past a second records to the reply target; a second or more is saved and sent
        MessageSender.setReplyTarget(1, chat.data.peerUid);
        VFMessage sent = holdAndSpeak(50);
        TestRig.await("the voice at the peer", 10_000, () -> chat.voiceAtPeer(sent.getSessionId()) != null);
        TestRig.await("the saved row", 5_000, () -> DatabaseHolder.getInstance().getMessageDao()
                .findMessage(chat.data.accountUid, sent.getSessionId()) != null);
        byte[] saved = Files.readAllBytes(new File(sent.getContent()).toPath());
        assertEquals(50 * 40, saved.length);
        assertArrayEquals(saved, chat.voiceAtPeer(sent.getSessionId()).getPayloadBytes().toByteArray());
        assertFalse(PttController.getInstance().isBlocked());

        // under a second: neither saved nor sent
        VFMessage dropped = holdAndSpeak(40);
        TestRig.await("the end of recording", 5_000, () -> !EventBus.getInstance().isRecording());
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dropped.getContent()).exists());
        assertNull(DatabaseHolder.getInstance().getMessageDao().findMessage(chat.data.accountUid, dropped.getSessionId()));
        assertNull(chat.voiceAtPeer(dropped.getSessionId()));
    }
}
