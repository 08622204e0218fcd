/*
 * Holds the state shared by a playback task. start builds and starts a PcmPlayer, received
 * payloads collect in packets, and the listener hears of start, finish and save. The base stop
 * does nothing.
 */
package unnamed;

import com.solrerel.voice.network.Payload;
import com.solrerel.voice.projector.entity.VFMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the playback tasks: type 1 is a voice message received in real time (VoiceMessageTask),
 * type 3 a saved voice file (VoicePlayer).
 */
public abstract class AudioTask {
    public interface TaskListener {
        void onPlaybackStart(AudioTask task);

        void onFinished(AudioTask task);

        void onSaved(AudioTask task);
    }

    public int type;
    public VFMessage message;
    // 0 playing, 1 stopped by the user, 2 finished after a stop; VoicePlayer: 2 done, -1/-2 failed
    public volatile int state = 0;
    public int errorCode = 0;
    public boolean shouldPlay;
    public volatile boolean running;
    public TaskListener listener;
    public volatile long lastDataTime;
    // received parts of the session, each payload a run of 40-byte Opus packets
    public final List<Payload.NewmineMsg> packets = Collections.synchronizedList(new ArrayList<>());
    public PcmPlayer player;

    public void start() {
        player = PcmPlayer.create();
        player.start();
    }

    public void stop() {
    }

    public boolean shouldNotifySaved() {
        return listener != null;
    }

    public void notifySaved() {
        // Throws NullPointerException without a listener; shouldNotifySaved tells whether one is
        // set.
        listener.onSaved(this);
    }
}
