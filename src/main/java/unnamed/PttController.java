/*
 * Plays voice audio one task at a time. enqueue finds or creates a VoiceMessageTask for each
 * session id and appends each packet to it. Tasks that should sound are queued, and the rest start
 * at once so they are only received. playNext starts the head of the queue only while nothing is
 * current. The shared taskListener clears current, drops finished sessions and passes events to
 * the real-time or file listener list, chosen by task type. The fields current, queue and sessions
 * are only touched under the controller's monitor.
 */
package unnamed;

import com.solrerel.voice.audio.OpusCodec;
import com.solrerel.voice.network.MessageAssembler;
import com.solrerel.voice.network.Payload;
import com.solrerel.voice.projector.entity.VFMessage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays voice messages one at a time: real-time messages as their parts arrive (VoiceMessageTask,
 * one per session) and saved voice files on request (VoicePlayer). While blocked (recording or a
 * spoken prompt) a real-time message waits before it plays.
 */
public class PttController {
    /**
     * The shared taskListener calls these, and listenersOf decides which list receives them.
     */
    public interface PlayerListener {
        void onMessageDone(VFMessage message);

        void onTaskStateChanged(AudioTask audioTask);

        void onTaskStarted(AudioTask audioTask);
    }

    /**
     * Lazily created with double-checked locking; volatile makes a thread that reads a non-null
     * value also see a fully built controller.
     */
    public static volatile PttController instance;

    // 目标 id -> 最近一次播放、发送或选中的时间，30 分钟内不再播报发送者
    public final Map<Long, Long> recentPlays = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists let listeners be added or removed while a callback loop iterates them,
     * with no lock.
     */
    public final List<PlayerListener> realTimeListeners = new CopyOnWriteArrayList<>();
    public final List<PlayerListener> fileListeners = new CopyOnWriteArrayList<>();
    /**
     * Maps a session id to the task still receiving it. It is a plain HashMap, so enqueue and
     * onFinished only touch it while holding the controller lock.
     */
    public final Map<String, VoiceMessageTask> sessions = new HashMap<>();
    /**
     * FIFO of tasks waiting to sound; only playNext removes from it.
     */
    public final LinkedList<AudioTask> queue = new LinkedList<>();
    /**
     * The task sounding now; null lets playNext start the next one. play() sets it directly
     * without using the queue.
     */
    public AudioTask current;
    public volatile boolean blocked;

    /**
     * Every task created by enqueue and play reports through this one listener.
     */
    public final AudioTask.TaskListener taskListener = new AudioTask.TaskListener() {
        @Override
        public void onPlaybackStart(AudioTask task) {
            // Runs without the controller lock; the copy-on-write list is iterated as a snapshot.
            for (PlayerListener l : listenersOf(task)) {
                l.onTaskStarted(task);
            }
        }

        @Override
        public void onFinished(AudioTask task) {
            synchronized (PttController.this) {
                // Cleared only when the finishing task is still current, so a late finish from an
                // older task does not wipe a newer current.
                if (current == task) {
                    current = null;
                }
                // 接收线程结束后，同一会话的后续分片才会新建任务
                if (!task.running) {
                    // Removal is by value because the task does not carry its session key here;
                    // the first entry mapping to this task goes.
                    sessions.values().remove(task);
                }
            }
            // Listeners are called after the lock is left, so they can call back into the
            // controller.
            for (PlayerListener l : listenersOf(task)) {
                l.onTaskStateChanged(task);
            }
            // 文件播放结束后由监听者调用 playNext
            if (task.type == 1) {
                playNext();
            }
        }

        @Override
        public void onSaved(AudioTask task) {
            // A listened receipt goes out only for played messages whose target type is ToUser;
            // saved-only messages and other targets send none.
            if (task.shouldPlay
                    && task.message.getTargetType() == Payload.NewmineMsg.TargetType.ToUser_VALUE) {
                MessageSender.sendListenedReceipt(task.message.getTargetId(), task.message.getSessionId());
            }
            // Every listener gets onMessageDone, whether or not a receipt was sent.
            for (PlayerListener l : listenersOf(task)) {
                l.onMessageDone(task.message);
            }
        }
    };

    public static PttController getInstance() {
        if (instance == null) {
            synchronized (PttController.class) {
                if (instance == null) {
                    instance = new PttController();
                }
            }
        }
        return instance;
    }

    /**
     * Type 3 tasks report to fileListeners; every other type, including 1, reports to
     * realTimeListeners.
     */
    public List<PlayerListener> listenersOf(AudioTask task) {
        return task.type == 3 ? fileListeners : realTimeListeners;
    }

    public void addRealTimeVoicePlayerListener(PlayerListener listener) {
        realTimeListeners.add(listener);
    }

    public void removeRealTimeVoicePlayerListener(PlayerListener listener) {
        realTimeListeners.remove(listener);
    }

    public void addFileVoicePlayerListener(PlayerListener listener) {
        fileListeners.add(listener);
    }

    public void removeFileVoicePlayerListener(PlayerListener listener) {
        fileListeners.remove(listener);
    }

    /**
     * Hands one part of a voice session to its task. The first part of a session creates the task;
     * the part marked last ends its reception. A message whose last part never came stays
     * incomplete.
     */
    public void enqueue(Payload.NewmineMsg msg) {
        // The lock covers lookup, creation and the packet append, so two parts of a new session
        // arriving together create only one task.
        VoiceMessageTask task;
        synchronized (this) {
            String sessionId = MessageAssembler.sessionIdOf(msg);
            task = sessions.get(sessionId);
            if (task == null) {
                task = new VoiceMessageTask(new VFMessage(msg));
                // Stays incomplete until a part marked last arrives and flips it below.
                task.message.setComplete(false);
                // The listener is set before the task is queued or started, so no callback fires
                // without it.
                task.listener = taskListener;
                sessions.put(sessionId, task);
                // For example, an offline audio message fails shouldPlay, starts at once and never
                // enters the queue.
                if (shouldPlay(task.message)) {
                    queue.add(task);
                } else {
                    // 不播放的消息只接收保存，不必排队
                    task.start();
                }
            }
            task.lastDataTime = System.currentTimeMillis();
            task.packets.add(msg);
        }
        // Checked after the lock is released; playNext takes the lock again on its own.
        if (MessageSender.isLastPart(msg.getPartNumber())) {
            task.message.setComplete(true);
            task.stop();
        }
        // Called for every part, but it only starts something when nothing is current.
        playNext();
    }

    public synchronized void playNext() {
        // Example: while A plays and B waits, this returns at once; after onFinished clears A, the
        // next call polls and starts B.
        if (current != null || queue.isEmpty()) {
            return;
        }
        current = queue.poll();
        current.start();
    }

    // 播放已保存的语音文件
    public synchronized void play(VFMessage message) {
        // Starts at once outside the queue, and current now points at the player, so playNext
        // waits until onFinished clears it.
        VoicePlayer player = new VoicePlayer(message);
        player.listener = taskListener;
        player.shouldPlay = true;
        current = player;
        player.start();
    }

    /**
     * Stops what is playing now. A real-time message stops sounding but is still received and
     * saved.
     */
    public synchronized void stop() {
        // Does nothing when current is null.
        if (current instanceof VoiceMessageTask) {
            ((VoiceMessageTask) current).finish();
        } else if (current != null) {
            current.stop();
        }
    }

    public synchronized boolean isPlaying() {
        return current != null;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlocked() {
        return blocked;
    }

    // 只自动播放实时语音，离线消息只保存
    public boolean shouldPlay(VFMessage message) {
        // Plays only when both hold: an audio payload that is not offline.
        return message.getPayloadType() == Payload.NewmineMsg.PayloadType.Audio_VALUE
                && !message.isOffline();
    }

    /**
     * Speaks name + suffix, e.g. a caller's name followed by "calls".
     */
    public void playPrompt(String tag, String name, String suffix) {
        AppLogger.info(tag + ": " + name + suffix);
        // The player is created up front. It starts on onStart and is released on either finish or
        // error.
        PcmPlayer player = PcmPlayer.create();
        AudioTtsHelper.create().speak(name + suffix, new AudioTtsHelper.TtsListener() {
            @Override
            public void onStart() {
                player.start();
            }

            @Override
            public void onChunk(byte[] chunk) {
                // Each chunk is Opus-decoded into a new 320-sample buffer and written only when
                // the decoder reports a positive count.
                short[] pcm = new short[320];
                if (OpusCodec.decodeBytes(chunk, pcm) > 0) {
                    player.write(pcm, 0, 320);
                }
            }

            @Override
            public void onFinish() {
                player.release();
            }

            @Override
            public void onError(String msg) {
                player.release();
            }
        });
    }
}
