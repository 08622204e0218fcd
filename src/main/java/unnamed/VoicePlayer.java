package unnamed;

import android.text.TextUtils;

import com.solrerel.voice.audio.OpusCodec;
import com.solrerel.voice.projector.entity.VFMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Playback task for a single voice message; decoding and playback run on a separate thread started
 * by start.
 */
public class VoicePlayer extends AudioTask {
    public volatile boolean playing = true;

    public VoicePlayer(VFMessage message) {
        this.type = 3;
        this.message = message;
    }

    @Override
    public void start() {
        super.start();
        // running stays true until the decode thread's finally block clears it.
        this.running = true;
        new DecodeThread().start();
    }

    // Reads 40-byte Opus frames from the message file and plays the decoded PCM until stopped or at end of file.
    public class DecodeThread extends Thread {
        @Override
        public void run() {
            FileInputStream fileInputStream = null;
            try {
                String path = VoicePlayer.this.message.getContent();
                // A missing path or missing file sets state -2 and returns. The finally block
                // still releases the track and calls onFinished, even though onPlaybackStart was never
                // called.
                if (TextUtils.isEmpty(path)) {
                    VoicePlayer.this.state = -2;
                    return;
                }
                File file = new File(path);
                if (!file.exists()) {
                    VoicePlayer.this.state = -2;
                    return;
                }
                if (VoicePlayer.this.listener != null) {
                    VoicePlayer.this.listener.onPlaybackStart(VoicePlayer.this);
                }
                fileInputStream = new FileInputStream(path);
                byte[] frame = new byte[40];
                short[] pcm = new short[320];
                while (VoicePlayer.this.playing) {
                    // Clearing both buffers means a short last read is decoded with zero padding
                    // rather than stale bytes from the previous frame.
                    Arrays.fill(frame, (byte) 0);
                    Arrays.fill(pcm, (short) 0);
                    if (fileInputStream.read(frame) >= 0) {
                        int samples = OpusCodec.decodeBytes(frame, pcm);
                        if (samples > 0) {
                            // Always writes all 320 samples; frames that decode to nothing are
                            // skipped.
                            VoicePlayer.this.player.write(pcm, 0, 320);
                        }
                    } else {
                        break;
                    }
                }
                // After stop() the state is left unchanged and notifySaved is not called;
                // onFinished below still fires.
                if (VoicePlayer.this.playing) {
                    VoicePlayer.this.state = 2;
                    VoicePlayer.this.notifySaved();
                }
            } catch (Exception e) {
                e.printStackTrace();
                VoicePlayer.this.state = -1;
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                VoicePlayer.this.player.release();
                VoicePlayer.this.playing = false;
                VoicePlayer.this.running = false;
                if (VoicePlayer.this.listener != null) {
                    VoicePlayer.this.listener.onFinished(VoicePlayer.this);
                }
            }
        }
    }

    @Override
    public void stop() {
        this.playing = false;
    }
}
