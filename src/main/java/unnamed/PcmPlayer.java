/*
 * Wraps one AudioTrack in streaming mode at 16000 Hz, mono, 16-bit PCM. Call create first, then
 * start. write feeds samples, stop ends once the written data has played, and release frees the
 * track, which must not be used afterwards.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Streams PCM 16 kHz mono 16-bit through an AudioTrack.
 */
public class PcmPlayer {
    public final AudioTrack audioTrack;

    public PcmPlayer(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    public static PcmPlayer create() {
        // The buffer is the smallest size the platform reports for this rate, channel and
        // encoding, which keeps latency low.
        int bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // STREAM_MUSIC plays as media audio. MODE_STREAM means samples are pushed with write while
        // playing, not loaded all at once.
        return new PcmPlayer(new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM));
    }

    public void start() {
        audioTrack.play();
    }

    // 阻塞写入，直到数据进入缓冲区
    public void write(short[] data, int offset, int size) {
        audioTrack.write(data, offset, size);
    }

    // 已写入的数据播完后停止
    public void stop() {
        audioTrack.stop();
    }

    public boolean isPlaying() {
        // True only in the playing state; paused and stopped both give false.
        return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public void release() {
        audioTrack.release();
    }
}
