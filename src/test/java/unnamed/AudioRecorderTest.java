/*
 * Drives voice recording the way another app's push-to-talk key does: a DOWN broadcast starts it
 * and an UP broadcast ends it. record feeds the microphone a set number of tone frames through
 * ShadowAudioRecord and returns the message EventBus holds while recording. The one test keeps the
 * press under one second and checks that the recording leaves no file, no database row and nothing
 * at the peer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.solrerel.voice.projector.entity.VFMessage;
import com.solrerel.voice.projector.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The PTT key of another app (com.TIMETELLER.DOWN / UP) records the microphone through NetWorkerService. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh chat setup per test; closed afterwards so its servers and threads stop.
     */
    private TestRig.Chat chat;

    @Before
    public void setUp() throws Exception {
        TestRig.reset();
        chat = new TestRig.Chat();
        // Type 1 with the peer's uid makes the peer the target, so a sent voice message would
        // reach chat.voiceAtPeer.
        MessageSender.setReplyTarget(1, chat.data.peerUid);
    }

    @After
    public void tearDown() throws Exception {
        chat.close();
    }

    /** Holds the key while the microphone gives frames tone frames, then lets go. */
    private VFMessage record(int frames) throws Exception {
        AtomicInteger read = new AtomicInteger();
        // The source hands out exactly frames tone frames, then returns 0 reads. The 5 ms sleep
        // keeps the recorder's read loop from spinning once the frames run out.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                if (read.get() >= frames) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                // Each call copies frame number read into the buffer and counts it, so read tracks
                // how far the recorder got.
                System.arraycopy(TestRig.toneFrame(read.getAndIncrement()), 0, buf, offset, size);
                return size;
            }
        });
        long down = System.currentTimeMillis();
        app.sendBroadcast(new Intent("com.TIMETELLER.DOWN"));
        // Advances the main looper 600 ms so the DOWN handling and the recording start can run
        // before the message is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        VFMessage message = EventBus.getInstance().recordingMessage;
        assertNotNull("recording started", message);
        TestRig.await("the frames read", 10_000, () -> read.get() >= frames);
        // Tops the press up to 700 ms after DOWN, so the recording is long enough to have frames
        // yet stays below one second.
        Thread.sleep(Math.max(0, 700 - (System.currentTimeMillis() - down)));
        app.sendBroadcast(new Intent("com.TIMETELLER.UP"));
        return message;
    }

    @Test
    public void recordingUnderOneSecondIsNeitherSavedNorSent() throws Exception {
        VFMessage message = record(45);
        String tooShort = app.getString(R.string.recording_time_too_short);
        // The toast is the first sign the short recording was rejected.
        TestRig.await("the too-short toast", 5_000, () -> tooShort.equals(ShadowToast.getTextOfLatestToast()));
        // The extra second and idle let any late save or send run, so the absence checks below are
        // not passing too early.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        // The message content is the recording's file path, which must be deleted.
        assertFalse(new File(message.getContent()).exists());
        assertNull(DatabaseHolder.getInstance().getMessageDao().findMessage(chat.data.accountUid, message.getSessionId()));
        assertNull(chat.voiceAtPeer(message.getSessionId()));
    }
}
