/*
 * Drives PttController with one voice session from user 2002 to the signed-in user 1001, sent as
 * protobuf NewmineMsg parts through enqueue, and checks the result once the controller reports the
 * session done. setUp resets the shared singletons through TestRig and registers a player listener
 * that records each finished session id in done. The tests then wait on that list with
 * TestRig.await, which also runs the main looper's pending work. A live session must be saved byte
 * for byte to the file that HashUtils.filePathOf names, and it must be played: the samples caught
 * by the TestRig.PcmTrack shadow must equal a fresh decode. An offline (isNRT) session must be
 * saved with no samples written to any AudioTrack.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.protobuf.ByteString;
import com.solrerel.voice.audio.OpusCodec;
import com.solrerel.voice.network.Payload.NewmineMsg;
import com.solrerel.voice.projector.entity.VFMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestRig.PcmTrack.class)
public class PttControllerTest {
    /**
     * Session ids from onMessageDone, read by the await conditions; a copy-on-write list lets adds
     * and reads happen on different threads without locking.
     */
    private final List<String> done = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Must come first: reset nulls PttController.instance, so the listener below is registered
        // on the fresh controller and not on one left over from an earlier test.
        TestRig.reset();
        // 1001 is the target id that sendInParts puts on every part, so the session is addressed
        // to this user.
        AccountPrefs.getInstance().setUserId(1001);
        PttController.getInstance().addRealTimeVoicePlayerListener(new PttController.PlayerListener() {
            @Override
            public void onMessageDone(VFMessage message) {
                done.add(message.getSessionId());
            }

            @Override
            public void onTaskStateChanged(AudioTask audioTask) {
            }

            @Override
            public void onTaskStarted(AudioTask audioTask) {
            }
        });
    }

    /** 25 packets (0.5 s) from user 2002 in parts of 10, 10 and 5 packets, the last part marked. */
    private static byte[] sendInParts(String sessionId, boolean offline) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] packet = new byte[40];
        // Each 320-sample frame is encoded into a 40-byte packet, so 25 frames give 1000 bytes.
        for (int f = 0; f < 25; f++) {
            OpusCodec.encodeBytes(TestRig.toneFrame(f), packet);
            all.write(packet);
        }
        byte[] packets = all.toByteArray();
        UUID session = UUID.fromString(sessionId);
        int part = 0;
        // Steps of 400 bytes, which is 10 packets: the slices are 0–400, 400–800 and 800–1000,
        // numbered 1, 2 and 3.
        for (int at = 0; at < packets.length; at += 400) {
            int end = Math.min(packets.length, at + 400);
            part++;
            // Only the slice whose end reaches packets.length goes through
            // MessageSender.markLastPart, so part 3 alone is flagged as the last; payloadLen
            // always equals the slice length.
            PttController.getInstance().enqueue(NewmineMsg.newBuilder()
                    .setSourceId(2002).setTargetId(1001)
                    .setTargetType(NewmineMsg.TargetType.ToUser)
                    .setPayloadType(NewmineMsg.PayloadType.Audio)
                    .setSessionIdMost(session.getMostSignificantBits())
                    .setSessionIdLeast(session.getLeastSignificantBits())
                    .setTimeStamp(System.currentTimeMillis())
                    .setIsNRT(offline)
                    .setPartNumber(end == packets.length ? MessageSender.markLastPart(part) : part)
                    .setPayloadLen(end - at)
                    .setPayloadBytes(ByteString.copyFrom(packets, at, end - at))
                    .build());
            Thread.sleep(30);
        }
        return packets;
    }

    @Test
    public void liveSessionInPartsIsPlayedInOrderAndSaved() throws Exception {
        String sessionId = UUID.randomUUID().toString();
        byte[] packets = sendInParts(sessionId, false);
        // Completion is only observed through the listener, so the test fails with an
        // AssertionError if no done callback arrives within 10 s.
        TestRig.await("the saved session", 10_000, () -> done.contains(sessionId));

        // The saved file must hold exactly the three parts joined in order, with nothing added and
        // nothing left out.
        assertArrayEquals(packets, Files.readAllBytes(new File(HashUtils.filePathOf(sessionId)).toPath()));
        // decodeFresh decodes on a new thread, so this compares playback with a decoder that
        // started from a clean state.
        assertArrayEquals("decoded packets in order", TestRig.decodeFresh(packets), TestRig.PcmTrack.all());
    }

    @Test
    public void offlineSessionIsSavedButNotPlayed() throws Exception {
        String sessionId = UUID.randomUUID().toString();
        byte[] packets = sendInParts(sessionId, true);
        TestRig.await("the saved session", 10_000, () -> done.contains(sessionId));

        assertArrayEquals(packets, Files.readAllBytes(new File(HashUtils.filePathOf(sessionId)).toPath()));
        // PcmTrack.written was cleared by reset, so any playback at all would make this length
        // non-zero.
        assertEquals(0, TestRig.PcmTrack.all().length);
    }
}
