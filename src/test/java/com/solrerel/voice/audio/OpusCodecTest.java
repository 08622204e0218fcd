/*
 * Checks the Opus wrapper at 16 kHz. 50 frames of a 440 Hz sine are encoded and decoded one by
 * one, and the decoded signal must keep each packet at 40 bytes and each frame at 320 samples. It
 * must also keep roughly the tone's loudness and zero-crossing count. A frame shorter than 320
 * samples must be refused.
 */
package com.solrerel.voice.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpusCodecTest {

    /** 440 Hz, 16 kHz: 50 frames of 320 samples in, 50 packets of 40 bytes, the tone back out. */
    @Test
    public void roundTripKeepsFortyBytePacketsAndTheTone() {
        short[] frame = new short[320];
        short[] out = new short[320];
        byte[] packet = new byte[40];
        int crossings = 0;
        double energy = 0;
        short last = 0;
        for (int f = 0; f < 50; f++) {
            for (int i = 0; i < 320; i++) {
                // The sample index runs across frames (f * 320 + i), so the sine's phase continues
                // unbroken from one frame to the next.
                frame[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 320 + i) / 16000.0));
            }
            assertEquals("bytes of packet " + f, 40, OpusCodec.encodeBytes(frame, packet));
            assertEquals("samples of packet " + f, 320, OpusCodec.decodeBytes(packet, out));
            // Only the last 40 frames, 0.8 s, are measured; the first 10 still have to pass the
            // size checks.
            if (f < 10) continue;
            for (short s : out) {
                if ((s >= 0) != (last >= 0)) crossings++;
                last = s;
                energy += (double) s * s;
            }
        }
        double rms = Math.sqrt(energy / (40 * 320));
        // A sine of amplitude 8000 has an RMS of 8000 / √2 ≈ 5657, so the accepted range is about
        // 3394 to 7920.
        assertTrue("rms " + rms, rms > 8000 / Math.sqrt(2) * 0.6 && rms < 8000 / Math.sqrt(2) * 1.4);
        // 0.8 s of 440 Hz crosses zero about 704 times
        assertTrue("zero crossings " + crossings, crossings > 670 && crossings < 740);
    }

    @Test
    public void aShortFrameIsAnError() {
        // 100 samples is less than the 320 a frame needs, so the encoder returns -1 instead of a
        // byte count.
        assertEquals(-1, OpusCodec.encodeBytes(new short[100], new byte[40]));
    }
}
