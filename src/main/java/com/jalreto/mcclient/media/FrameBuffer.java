/*
 * Produces comfort noise into a reusable array that generateComfortNoise only grows.
 */
package com.jalreto.mcclient.media;

import java.util.Random;

/**
 * A frame of comfort noise: very quiet random samples that stand in for missing or paused audio.
 */
public final class FrameBuffer {
    /** Peak amplitude of the noise. */
    private static final int NOISE_LEVEL = 16;

    public short[] data = new short[240];
    private final Random random = new Random();

    /**
     * Fills data with len samples of comfort noise.
     * 
     * @return the number of samples generated
     */
    public int generateComfortNoise(int len) {
        // Callers read only data[0..len); the array keeps any larger size afterwards.
        if (data.length < len) {
            data = new short[len];
        }
        for (int i = 0; i < len; i++) {
            // nextInt(33) - 16 gives values from -16 to 16, evenly spread.
            data[i] = (short) (random.nextInt(2 * NOISE_LEVEL + 1) - NOISE_LEVEL);
        }
        return len;
    }
}
