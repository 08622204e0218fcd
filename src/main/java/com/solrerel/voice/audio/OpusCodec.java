/*
 * Encodes and decodes single Opus frames with the Concentus library. Each calling thread lazily
 * gets its own encoder and decoder. Callers supply both arrays, and every failure comes back as
 * -1, including a codec that could not be built.
 */
package com.solrerel.voice.audio;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

/**
 * Opus for 16 kHz mono PCM: a 20 ms frame of 320 samples becomes one 40-byte packet (CBR 16 kbit/s).
 * Each thread keeps its own encoder and decoder, since both carry state from frame to frame.
 */
public class OpusCodec {
    private static final ThreadLocal<OpusEncoder> ENCODER = new ThreadLocal<OpusEncoder>() {
        @Override
        protected OpusEncoder initialValue() {
            try {
                // 16000 Hz, one channel, voice-tuned; at a fixed 16000 bit/s a 20 ms frame is 320
                // bits, the 40 bytes callers expect.
                OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                encoder.setBitrate(16000);
                encoder.setUseVBR(false);
                return encoder;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    };
    private static final ThreadLocal<OpusDecoder> DECODER = new ThreadLocal<OpusDecoder>() {
        @Override
        protected OpusDecoder initialValue() {
            try {
                return new OpusDecoder(16000, 1);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    };

    // 返回编码后的字节数，失败返回 -1
    public static int encodeBytes(short[] pcm, byte[] opus) {
        try {
            // Always encodes exactly 320 samples from the start of pcm, so pcm must hold that
            // many; opus.length caps the packet size.
            return ENCODER.get().encode(pcm, 0, 320, opus, 0, opus.length);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // 返回解码出的采样数，失败返回 -1
    public static int decodeBytes(byte[] opus, short[] pcm) {
        try {
            // The whole opus array is one packet; pcm.length caps the decoded samples, and false
            // asks for plain decoding, not forward error correction.
            return DECODER.get().decode(opus, 0, opus.length, pcm, 0, pcm.length, false);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
