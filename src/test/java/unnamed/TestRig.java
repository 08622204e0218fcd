/*
 * Supplies the fixtures the voice tests share. PcmTrack shadows AudioTrack and collects every
 * short[] write in a static list. reset clears the app's singletons and static state and points
 * the servers at loopback. await pumps the main looper until a condition holds. toneFrame and
 * decodeFresh produce test audio and the samples a fresh decoder gives for it. Chat starts a
 * ChatStandIn, signs the app in to it through NetWorkerService, and connects a PeerClient as the
 * other user. Call reset before building a Chat, so the account it saves goes into the fresh
 * prefs.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import com.solrerel.voice.audio.OpusCodec;
import com.solrerel.voice.network.Payload.NewmineMsg;
import com.solrerel.voice.projector.entity.Account;
import com.solrerel.voice.projector.service.NetWorkerService;
import com.solrerel.voice.stubs.ChatStandIn;
import com.solrerel.voice.stubs.PeerClient;
import com.solrerel.voice.stubs.StandInData;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test support: a fresh app state per test, PCM capture, and the app signed in to the chat stand-in. */
public final class TestRig {
    /** Samples the app wrote to any AudioTrack as short[] (ShadowAudioTrack only sees byte writes). */
    @Implements(AudioTrack.class)
    public static class PcmTrack extends ShadowAudioTrack {
        /**
         * Static, so it collects writes from every AudioTrack the app creates; only reset clears
         * it.
         */
        public static final List<short[]> written = new CopyOnWriteArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            written.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }

        /**
         * Works from a snapshot, so a write that lands between the two loops cannot make the copy
         * overrun the array sized by the first loop.
         */
        public static short[] all() {
            List<short[]> copy = new ArrayList<>(written);
            int n = 0;
            for (short[] s : copy) n += s.length;
            short[] out = new short[n];
            n = 0;
            for (short[] s : copy) {
                System.arraycopy(s, 0, out, n, s.length);
                n += s.length;
            }
            return out;
        }
    }

    /** Singletons start over with the new Robolectric application; servers and TTS stay on loopback. */
    public static void reset() {
        // Nulling the instance fields makes each next getInstance build a new object tied to this
        // test's Robolectric application.
        AccountPrefs.instance = null;
        DatabaseHolder.instance = null;
        HashUtils.voiceDir = null;
        PttController.instance = null;
        SettingsPrefs.instance = null;
        FloatingVoicePopup.instance = null;
        NetWorkerService.instance = null;
        // Reply target and pending messages are static, so without this they would carry over
        // between tests.
        MessageSender.setReplyTarget(0, 0);
        MessageSender.pendingMessages.clear();
        EventBus.getInstance().postRecordEnd();
        PcmTrack.written.clear();
        AccountPrefs.getInstance().setApiServerHost("127.0.0.1");
        AccountPrefs.getInstance().editor.putString("key_tts_server_url", "ws://127.0.0.1:9/").commit();
        // Every media source reports a 100 ms duration and no preparation delay, so the app's
        // MediaPlayer can prepare and play under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Runs the main looper's due work (no clock change) until done, or fails after ms. */
    public static void await(String what, long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // idle runs only the tasks already due, without moving the clock, so callbacks posted
            // to the main looper from other threads run here on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that is already true
            // passes even if the time has run out.
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " within " + ms + " ms");
            Thread.sleep(20);
        }
    }

    /** 16 kHz tone, 320-sample frame number f. */
    public static short[] toneFrame(int f) {
        short[] frame = new short[320];
        for (int i = 0; i < 320; i++) {
            // A 440 Hz tone at 16 kHz; the sample index f * 320 + i carries the phase across
            // frames, so consecutive frames join into one continuous wave; amplitude 6000 stays
            // well inside the short range.
            frame[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * (f * 320 + i) / 16000.0));
        }
        return frame;
    }

    /** The samples a fresh decoder (a new thread, as each player has) gives for a run of 40-byte packets. */
    public static short[] decodeFresh(byte[] packets) throws InterruptedException {
        // One 320-sample slot per whole 40-byte packet, with trailing bytes ignored: 1000 bytes
        // give 25 packets and 8000 samples.
        short[] out = new short[packets.length / 40 * 320];
        Thread t = new Thread(() -> {
            short[] pcm = new short[320];
            for (int p = 0; p < packets.length / 40; p++) {
                // pcm is reused for every packet, so each decoded frame is copied out before the
                // next one is decoded.
                OpusCodec.decodeBytes(Arrays.copyOfRange(packets, p * 40, p * 40 + 40), pcm);
                System.arraycopy(pcm, 0, out, p * 320, 320);
            }
        });
        t.start();
        // join waits until every packet is decoded and makes the thread's writes to out visible
        // before it is returned.
        t.join();
        return out;
    }

    /** The app signed in (as the seed's account) to a chat stand-in through NetWorkerService, and the peer online. */
    public static final class Chat implements Closeable {
        public final StandInData data = StandInData.load();
        public final ChatStandIn server = new ChatStandIn(data);
        public final ServiceController<NetWorkerService> service;
        public final PeerClient peer;

        public Chat() throws Exception {
            // Port 0 lets the OS pick a free port; the real one is read back through getPort.
            server.start(0);
            StandInData.Session session = data.issueSession(data.accountUid, "tv");
            AccountPrefs.getInstance().saveAccount(JsonUtils.fromJson(
                    data.account(session, "127.0.0.1", server.getPort()).toJSONString(), Account.class));
            // create() runs the service's onCreate, which starts the connection being awaited
            // next.
            service = Robolectric.buildService(NetWorkerService.class).create();
            // Waits for both ends to agree: the service reports connected and the server has the
            // account listed online.
            await("the chat link", 10_000, () -> service.get().isConnected() && server.isOnline(data.accountUid));
            peer = new PeerClient(data.account(data.issueSession(data.peerUid, "peer"), "127.0.0.1", server.getPort()));
        }

        /** The whole voice message of this session that reached the peer, or null. */
        public NewmineMsg voiceAtPeer(String sessionId) {
            // Returns the first Audio message for the session in arrival order.
            for (NewmineMsg msg : peer.received) {
                if (msg.getPayloadType() == NewmineMsg.PayloadType.Audio
                        && new UUID(msg.getSessionIdMost(), msg.getSessionIdLeast()).toString().equals(sessionId)) {
                    return msg;
                }
            }
            return null;
        }

        @Override
        public void close() throws IOException {
            // The peer and the service disconnect before the server stops.
            peer.close();
            service.destroy();
            server.stop();
        }
    }
}
