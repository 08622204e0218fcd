/*
 * Plays and stores one incoming voice message. start asks PttController whether to play, announces
 * the sender by text-to-speech when the target has not played in the last 30 minutes, and starts a
 * decode thread. The thread waits for the announcement and any controller block, then buffers a
 * few packets. Next it plays the announcement frames queued by the speech callbacks. It then
 * decodes queued payloads with OpusCodec into the player while copying every payload into memory,
 * and finally writes them to the message content path. The speaking and receiving flags are shared
 * by the thread, the speech callbacks and stop.
 */
package unnamed;

import android.os.SystemClock;
import android.text.TextUtils;

import com.solrerel.voice.audio.OpusCodec;
import com.solrerel.voice.network.Payload;
import com.solrerel.voice.projector.application.VFApplication;
import com.solrerel.voice.projector.entity.GroupMember;
import com.solrerel.voice.projector.entity.User;
import com.solrerel.voice.projector.entity.VFMessage;
import com.solrerel.voice.projector.tv.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VoiceMessageTask extends AudioTask {

    /**
     * True while the sender's name is being spoken; the decode thread waits on it for up to 30 s.
     */
    public boolean speaking;
    /**
     * Created by the speech onStart and filled by onChunk; the decode thread plays it once and
     * then drops it.
     */
    public ArrayList<byte[]> pendingFrames;

    /**
     * Starts true and is cleared by stop or after 10 s without data.
     */
    public boolean receiving = true;
    /**
     * Accumulated playback length, used for the message duration.
     */
    public long durationMs = 0;

    public VoiceMessageTask(VFMessage message) {
        type = 1;
        this.message = message;
        // The content becomes the output file path that the decode thread writes the payloads to.
        message.setContent(HashUtils.filePathOf(message.getSessionId()));
    }

    @Override
    public void start() {
        super.start();
        shouldPlay = PttController.getInstance().shouldPlay(message);
        running = true;
        if(shouldPlay) {
            Long lastPlayTs = PttController.getInstance().recentPlays.get(message.getTargetId());
            // 30 * 60 * 1000 ms is 30 minutes. A target never played before, or last played 30 or
            // more minutes ago, gets the announcement; a play 29 minutes after the previous one
            // stays silent.
            if(lastPlayTs == null || System.currentTimeMillis() - lastPlayTs >= 30 * 60 * 1000) {
                sendBroadcastNotice();
            }
            // The timestamp is refreshed on every played message, so messages less than 30 minutes
            // apart never trigger another announcement.
            lastPlayTs = System.currentTimeMillis();
            PttController.getInstance().recentPlays.put(message.getTargetId(), lastPlayTs);
        }
        // The thread starts even when shouldPlay is false, so payloads are still collected and
        // saved.
        new AudioDecodeThread().start();
    }

    @Override
    public void stop() {
        super.stop();
        // Clearing receiving lets the decode loop drain the packets already queued and then exit.
        receiving = false;
    }

    public void finish() {
        // State 1 stops frame playback in the decode loop, and the thread's finally block later
        // moves it to 2.
        state = 1;
        if(listener != null) {
            long seconds = PromptSoundPlayer.toDuration(durationMs);
            message.setDuration(seconds);
            listener.onFinished(this);
        }
    }

    public class AudioDecodeThread extends Thread {

        @Override
        public void run() {
            lastDataTime = System.currentTimeMillis();
            FileOutputStream outputStream = null;
            ByteArrayOutputStream bos = null;
            try {
                // 1s / 200 = 5，最大等待30s
                int count = 0;
                // Playback starts once 4 packets are queued, or earlier if receiving ends.
                int minPacketsToStart = 4;
                while(isSpeaking(VoiceMessageTask.this)
                        && count++ < 30 * 5) {
                    SystemClock.sleep(200);
                    // lastDataTime is refreshed on each pass so time spent waiting here does not
                    // count toward the later 10 s no-data limit.
                    lastDataTime = System.currentTimeMillis();
                }

                // This wait has no limit: playback holds for as long as the controller stays
                // blocked.
                while(PttController.getInstance().isBlocked()) {
                    SystemClock.sleep(200);
                    lastDataTime = System.currentTimeMillis();
                }

                // 流式播放
                while(isReceiving(VoiceMessageTask.this) && packets.size() < minPacketsToStart) {
                    // Clearing receiving after 10 s without data also lets the main loop below
                    // exit once the queue is empty.
                    if(System.currentTimeMillis() - lastDataTime > 10 * 1000) {
                        AppLogger.log("10s not received data, stop");
                        setReceiving(VoiceMessageTask.this, false);
                        break;
                    }
                    SystemClock.sleep(200);
                }
                if(listener != null) {
                    listener.onPlaybackStart(VoiceMessageTask.this);
                }

                // 开始播
                if(pendingFrames != null && pendingFrames.size() > 0) {
                    while (pendingFrames.size() > 0) {
                        // Any state other than 0, such as 1 after finish, abandons the remaining
                        // announcement frames.
                        if (state != 0) {
                            break; // end
                        }
                        byte[] frame = pendingFrames.remove(0);
                        if (frame == null || frame.length == 0) {
                            continue;
                        }
                        // Each frame decodes into 320 samples, and the full buffer is written
                        // whenever the decoder returns a positive count.
                        short[] buffer = new short[320];
                        int r = OpusCodec.decodeBytes(frame, buffer);
                        if (r > 0) {
                            player.write(buffer, 0, 320);
                        }
                    }
                    pendingFrames.clear();
                    pendingFrames = null;
                }

                // Every payload is kept here, played or not, so the saved file holds the whole
                // message.
                bos = new ByteArrayOutputStream();
                while(true) {
                    // The loop ends only after receiving has stopped and the queue is empty.
                    if(!isReceiving(VoiceMessageTask.this) && packets.size() <= 0) {
                        break;
                    }
                    // While blocked, packets stay queued and the no-data timer is held back.
                    if(PttController.getInstance().isBlocked()) {
                        SystemClock.sleep(200);
                        lastDataTime = System.currentTimeMillis();
                        continue;
                    }
                    // Unlike the buffering loop, this does not break, so packets already queued
                    // are still drained.
                    if(System.currentTimeMillis() - lastDataTime > 10 * 1000) {
                        AppLogger.log("10s not received data, stop");
                        setReceiving(VoiceMessageTask.this, false);
                    }
                    if(packets.isEmpty()) {
                        // 等待接收数据
                        SystemClock.sleep(200);
                        continue;
                    }
                    byte[] payload = packets.remove(0).getPayloadBytes().toByteArray();
                    if(payload == null || payload.length == 0) {
                        continue;
                    }
                    // Counts milliseconds, half a millisecond per byte since a 40-byte packet is
                    // 20 ms, so a 400-byte payload adds 200.
                    durationMs += (payload.length / 2L);
                    bos.write(payload, 0, payload.length);
                    if(shouldPlay && state != 1) {
                        // 每帧40字节
                        int size = payload.length / 40;
                        int start = 0;
                        for(int i = 0; i < size; i++) {
                            byte[] bytes = new byte[40];
                            System.arraycopy(payload, start, bytes, 0, 40);
                            start += 40;
                            short[] s = new short[320];
                            int r = OpusCodec.decodeBytes(bytes, s);
                            if(r > 0) {
                                player.write(s, 0, 320);
                            }
                        }
                        if(isReceiving(VoiceMessageTask.this) && packets.isEmpty()) {
                            // 接收没有追上发送，暂停播放
                            SystemClock.sleep(200);
                        }
                    }
                }
                // The duration comes from the byte count, and all buffered bytes go to the content
                // path in one write.
                message.setDuration(PromptSoundPlayer.toDuration(durationMs));
                outputStream = new FileOutputStream(message.getContent());
                outputStream.write(bos.toByteArray());
                // The saved notice is sent only while state is still 0, that is, when finish was
                // not called.
                if(shouldNotifySaved() && state == 0) {
                    notifySaved();
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = -1;
                message.setComplete(false);
            } finally {
                try {
                    if(bos != null) {
                        bos.close();
                    }
                    if(outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                player.release();
                running = false;
                if(state == 1) {
                    // A task ended through finish moves from state 1 to 2 after a 100 ms pause.
                    SystemClock.sleep(100);
                    state = 2;
                }
                if(listener != null) {
                    listener.onFinished(VoiceMessageTask.this);
                }
            }
        }
    }


    /**
     * For direct messages the name comes from the user with the target id. For groups it comes
     * from that user or else from the group member matching the target and source ids. Other
     * target types get no name.
     */
    public final void sendBroadcastNotice() {
        User user = DatabaseHolder.getInstance().getUserDao().getUser(message.getTargetId());
        String broadcastName = "";
        if(message.getTargetType() == Payload.NewmineMsg.TargetType.ToUser_VALUE) {
            if(user != null) {
                broadcastName = user.getDisplayName();
            }
        } else if(message.getTargetType() == Payload.NewmineMsg.TargetType.ToGroup_VALUE) {
            if(user != null) {
                broadcastName = user.getDisplayName();
            } else {
                GroupMember member = DatabaseHolder.getInstance().getGroupMemberDao().findMember(message.getTargetId(), message.getSourceId());
                if(member != null) {
                    broadcastName = member.getDisplayName();
                }
            }
        }
        // With no name, nothing is spoken and speaking stays false, so the decode thread does
        // not wait.
        if(TextUtils.isEmpty(broadcastName)) {
            return;
        }
        // Set before speak so the decode thread waits; both onError and onFinish clear it.
        speaking = true;
        String text = VFApplication.Companion.getApplication().getString(R.string.from_sender_name_broadcast, broadcastName);
        AudioTtsHelper ttsHelper = AudioTtsHelper.create();
        ttsHelper.speak(text, new AudioTtsHelper.TtsListener() {

            @Override
            public void onError(String msg) {
                setSpeaking(VoiceMessageTask.this, false);
            }

            @Override
            public void onFinish() {
                setSpeaking(VoiceMessageTask.this, false);
            }

            @Override
            public void onStart() {
                // The list exists only after this callback, so chunks must arrive after onStart.
                pendingFrames = new ArrayList<>();
            }

            @Override
            public void onChunk(byte[] chunk) {
                pendingFrames.add(chunk);
            }
        });
    }

    /**
     * Static accessors used by the inner thread and the speech callbacks; each setter returns the
     * value it assigned.
     */
    public static boolean isReceiving(VoiceMessageTask task) {
        return task.receiving;
    }

    public static boolean setReceiving(VoiceMessageTask task, boolean receiving) {
        return task.receiving = receiving;
    }

    public static boolean isSpeaking(VoiceMessageTask task) {
        return task.speaking;
    }

    public static boolean setSpeaking(VoiceMessageTask task, boolean speaking) {
        return task.speaking = speaking;
    }

}
