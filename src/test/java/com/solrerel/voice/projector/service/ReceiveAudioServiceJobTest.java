package com.solrerel.voice.projector.service;

import static com.solrerel.voice.network.Payload.NewmineMsg.PayloadType.Audio;
import static com.solrerel.voice.projector.service.NetWorkerServiceJobTest.message;
import static com.solrerel.voice.projector.service.NetWorkerServiceJobTest.received;
import static com.solrerel.voice.projector.service.NetWorkerServiceJobTest.recent;
import static com.solrerel.voice.projector.service.NetWorkerServiceJobTest.samples;
import static com.solrerel.voice.projector.service.NetWorkerServiceJobTest.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solrerel.voice.projector.StandIns;
import com.solrerel.voice.projector.entity.VFMessage;
import com.solrerel.voice.projector.tv.R;
import com.solrerel.voice.stubs.PeerClient;
import com.solrerel.voice.stubs.ShadowRealSleep;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import unnamed.EventBus;
import unnamed.PttController;
import unnamed.TestRig;

/** Job tests of ReceiveAudioService: the remote control's packets (257 bytes, the type last) on 127.0.0.1:9999. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRealSleep.class, NetWorkerServiceJobTest.RealTimeTrack.class})
public class ReceiveAudioServiceJobTest {
    private StandIns st;
    private long me;
    private long friend;
    private PeerClient peer;
    private Socket remote;

    @Before
    public void setUp() throws Exception {
        st = new StandIns();
        st.boot();
        me = st.data.accountUid;
        friend = st.data.peerUid;
        peer = new PeerClient(st.im.loginUser(friend, "peer-phone"));
        // connect returns null on any IOException, so the wait retries until the port accepts.
        st.await("the remote control's port", () -> (remote = connect()) != null);
    }

    @After
    public void tearDown() throws Exception {
        // Null checks, since setUp can fail before these are assigned.
        if (remote != null) remote.close();
        if (peer != null) peer.close();
        st.close();
    }

    private static Socket connect() {
        try {
            return new Socket("127.0.0.1", 9999);
        } catch (IOException e) {
            return null;
        }
    }

    // head must fit in bytes 0 to 255; the bytes after it stay zero and byte 256 always holds the
    // type.
    private void send(int type, byte[] head) throws IOException {
        byte[] packet = new byte[257];
        System.arraycopy(head, 0, packet, 0, head.length);
        packet[256] = (byte) type;
        remote.getOutputStream().write(packet);
    }

    // A tap is a key down (0xFF) straight followed by a key up (0x00).
    private void tap() throws IOException {
        send(0xFF, new byte[0]);
        send(0x00, new byte[0]);
    }

    // Waits on the real clock through st.await, so the service keeps working during the pause.
    private void pause(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        st.await("time", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void heldTalkKeyStreamsTheVoiceToThePeer() throws Exception {
        // The peer writes first, so the friend is in recent chats before the key goes down.
        peer.sendText(me, "在吗");
        st.await("the peer in recent chats", () -> recent(friend, 1) != null);
        send(0xFF, new byte[0]);
        st.await("recording", () -> EventBus.getInstance().isRecording());
        VFMessage sent = EventBus.getInstance().recordingMessage;
        // 1.2 s of 16 kHz PCM at about the pace it is spoken
        byte[] pcm = new byte[60 * 640];
        // Each frame is 320 samples written little-endian, 640 bytes, so 60 frames make 38400
        // bytes.
        for (int f = 0; f < 60; f++) {
            short[] frame = TestRig.toneFrame(f);
            for (int i = 0; i < 320; i++) {
                pcm[f * 640 + 2 * i] = (byte) frame[i];
                pcm[f * 640 + 2 * i + 1] = (byte) (frame[i] >> 8);
            }
        }
        // 38400 bytes go out as 150 packets of 256. at % 1280 == 1024 holds on every fifth packet,
        // and 1280 bytes are 640 samples, 40 ms at 16 kHz. So the sender rests 40 ms after each 40
        // ms of audio, 30 times in all.
        for (int at = 0; at < pcm.length; at += 256) {
            send(2, java.util.Arrays.copyOfRange(pcm, at, at + 256));
            if (at % 1280 == 1024) pause(40);
        }
        send(0x00, new byte[0]);
        st.await("the voice at the peer", () -> received(peer, Audio, sent.getSessionId()) != null
                && message(me, sent.getSessionId()) != null);
        byte[] file = Files.readAllBytes(Paths.get(sent.getContent()));
        // The saved file holds 40 bytes for each of the 60 frames, and the peer must get exactly
        // those bytes.
        assertEquals(60 * 40, file.length);
        assertArrayEquals(file, received(peer, Audio, sent.getSessionId()).getPayloadBytes().toByteArray());
        assertEquals("我:[语音]", recent(friend, 1).getContent());
    }

    @Test
    public void tapsAnnounceAndReplayAndDigitsDialQuickContacts() throws Exception {
        String voice = peer.sendVoice(me, 1000);
        // Waits for status 22 and for playback to stop, so the taps below start from an idle
        // player.
        st.await("the peer's voice played and saved", () -> status(voice) == 22 && !PttController.getInstance().isPlaying());

        tap();
        st.await("the next quick contact (key 1) announced", () -> st.tts.texts.contains("小明")
                && !PttController.getInstance().isBlocked());

        // Cleared so that PcmTrack.all() holds only what the double tap replays.
        TestRig.PcmTrack.written.clear();
        tap();
        tap();
        // The expected samples are decoded afresh from the file stored for the peer's voice.
        short[] replay = TestRig.decodeFresh(Files.readAllBytes(Paths.get(message(friend, voice).getContent())));
        st.await("the last voice replayed", () -> samples() >= replay.length
                && !PttController.getInstance().isPlaying());
        assertArrayEquals(replay, TestRig.PcmTrack.all());
        assertFalse("a double tap is no single tap as well", st.tts.texts.contains("一家人"));

        send(3, new byte[]{3, 1}); // key 2 (code + 1) down
        st.await("the quick contact of key 2 announced", () -> st.tts.texts.contains("一家人")
                && !PttController.getInstance().isBlocked());
        // Key 5 has no quick contact, so only the not-set toast follows.
        send(3, new byte[]{6, 1}); // key 5 down: no quick contact
        st.await("the toast", () -> st.app.getString(R.string.not_set_quick_contacts).equals(ShadowToast.getTextOfLatestToast()));
    }
}
