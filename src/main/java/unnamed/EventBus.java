/*
 * Keeps the recording state in one shared instance. Its volatile fields let any thread see each
 * post without locking. Recorders post start, volume and end, and readers poll isRecording and the
 * fields.
 */
package unnamed;

import com.solrerel.voice.projector.entity.VFMessage;

/**
 * Holds the recording state posted by the recorders: whether a recording runs, its message and its
 * last volume.
 */
public class EventBus {
    public static final EventBus instance = new EventBus();

    public volatile boolean recording;
    public volatile VFMessage recordingMessage;
    public volatile double volume;

    public static EventBus getInstance() {
        return instance;
    }

    public void postVolume(double volume) {
        this.volume = volume;
    }

    public void postRecordStart(VFMessage message) {
        // The message is written before the volatile flag. A reader that sees recording true
        // therefore also sees this message.
        recordingMessage = message;
        recording = true;
    }

    public void postRecordEnd() {
        // The flag is cleared before the message is dropped. A reader checking recording first
        // sees false before the message turns null.
        recording = false;
        recordingMessage = null;
    }

    public boolean isRecording() {
        return recording;
    }
}
