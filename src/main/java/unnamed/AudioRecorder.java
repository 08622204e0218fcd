/*
 * Each start runs one session on its own RecordThread. Every full 320-sample read is encoded, kept
 * in memory and grouped ten packets at a time for a VoiceSendThread, which starts only once a
 * second of audio exists. stop clears the volatile flag the loop checks. The thread then flushes a
 * partial chunk, writes the file when the session reached a second and reports the outcome from
 * the recording thread.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.solrerel.voice.audio.OpusCodec;
import com.solrerel.voice.projector.entity.VFMessage;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Records the microphone (PCM 16 kHz mono 16-bit), encodes 20 ms frames into 40-byte Opus packets,
 * sends them in chunks of 10 packets while recording and saves the whole run to message.content.
 */
public class AudioRecorder {
    public interface OnAudioRecordListener {
        void onVolumeChanged(double volume);

        // state: -1 录音出错, -2 录音时间太短, 0 正常结束
        void onRecordFinished(int state, VFMessage message);

        void onRecordStarted(VFMessage message);
    }

    public volatile boolean recording = false;
    public OnAudioRecordListener listener;

    public void setOnAudioRecordListener(OnAudioRecordListener listener) {
        this.listener = listener;
    }

    public boolean isRecording() {
        return recording;
    }

    public void start(VFMessage message) {
        // A start while a session runs is ignored, and its message goes unused.
        if (recording) {
            return;
        }
        recording = true;
        new RecordThread(message).start();
    }

    public void stop() {
        recording = false;
    }

    public class RecordThread extends Thread {
        public final VFMessage message;

        public RecordThread(VFMessage message) {
            this.message = message;
        }

        @Override
        public void run() {
            AudioRecord audioRecord = null;
            MessageSender.VoiceSendThread sender = new MessageSender.VoiceSendThread(message);
            int state = 0;
            long duration = 0;
            try {
                int bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 640));
                audioRecord.startRecording();
                if (listener != null) {
                    listener.onRecordStarted(message);
                }
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                short[] pcm = new short[320]; // OPUS 20ms 编码所需数据量
                byte[] opus = new byte[40]; // 20ms 编码后字节数
                byte[] mergeOpus = new byte[400]; // 多帧合并
                int opusCount = 0;
                while (recording) {
                    int read = audioRecord.read(pcm, 0, 320);
                    if (read < 0) {
                        throw new IOException("AudioRecord read " + read);
                    }
                    double sum = 0;
                    for (int i = 0; i < read; i++) {
                        // Each short is promoted to int, and a square is at most 32768 squared (2
                        // to the 30th), so the product cannot overflow.
                        sum += pcm[i] * pcm[i];
                    }
                    if (read > 0 && listener != null) {
                        // Level of the mean square: 320 samples of value 100 give 10·log10(1 +
                        // 10000), about 40; the 1 keeps silence at 0 rather than minus infinity.
                        listener.onVolumeChanged(10 * Math.log10(1 + sum / read));
                    }
                    // Cleared because all 40 bytes are stored even if the encoder wrote fewer.
                    Arrays.fill(opus, (byte) 0);
                    // A short read only feeds the volume level; it is neither encoded nor counted
                    // in the duration.
                    if (read == 320 && OpusCodec.encodeBytes(pcm, opus) > 0) {
                        os.write(opus, 0, 40);
                        System.arraycopy(opus, 0, mergeOpus, opusCount * 40, 40);
                        opusCount++;
                        if (opusCount == 10) {
                            // Cloned because mergeOpus is overwritten by the next ten packets;
                            // each chunk is 400 bytes, 200 ms of audio.
                            sender.addChunk(mergeOpus.clone());
                            opusCount = 0;
                        }
                        duration += 20;
                        // Reached after 50 encoded frames; the sender is started once, after the
                        // first second's chunks were already handed to it.
                        if (!sender.isActive() && duration >= 1000) {
                            sender.startSending();
                            sender.start();
                        }
                    }
                }
                if (opusCount > 0) {
                    // Keeps only the filled packets: 73 frames give seven full chunks and a last
                    // one of 3 packets, 120 bytes.
                    sender.addChunk(Arrays.copyOf(mergeOpus, opusCount * 40));
                }
                // A session under one second saves nothing and reports -2; its sender was never
                // started.
                if (duration >= 1000) {
                    message.setDuration(PromptSoundPlayer.toDuration(duration));
                    try (FileOutputStream fos = new FileOutputStream(message.getContent())) {
                        fos.write(os.toByteArray());
                    }
                } else {
                    state = -2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                state = -1;
            } finally {
                if (audioRecord != null) {
                    audioRecord.release();
                }
                sender.stopSending();
                // Cleared here too, so a session ended by an error lets start run again.
                recording = false;
                if (listener != null) {
                    listener.onRecordFinished(state, message);
                }
            }
        }
    }
}
