/*
 * Converts between 16-bit linear samples and G.711 mu-law codes. Encoding computes each code
 * arithmetically. Decoding looks codes up in a 256-entry table that is filled once when the class
 * loads. The two convert overloads differ in direction and in which array takes the offset.
 */
package com.jalreto.mcclient.media;

/**
 * G.711 mu-law: 16-bit linear samples to 8-bit codes and back.
 */
public final class SampleConverter {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;
    private static final short[] DECODED = new short[256];

    static {
        for (int code = 0; code < 256; code++) {
            int u = ~code & 0xff;
            int magnitude = (((u & 0x0f) << 3) + BIAS) << ((u >> 4) & 0x07);
            DECODED[code] = (short) ((u & 0x80) != 0 ? BIAS - magnitude : magnitude - BIAS);
        }
    }

    private SampleConverter() {
    }

    /**
     * Encodes n samples from src[off] into dst[0..n).
     */
    public static void convert(short[] src, int off, byte[] dst, int n) {
        for (int i = 0; i < n; i++) {
            dst[i] = encode(src[off + i]);
        }
    }

    /**
     * Decodes n codes from src[0..n) into dst[off..off+n).
     */
    public static void convert(byte[] src, short[] dst, int off, int n) {
        for (int i = 0; i < n; i++) {
            dst[off + i] = DECODED[src[i] & 0xff];
        }
    }

    static byte encode(int sample) {
        int sign = 0;
        if (sample < 0) {
            sign = 0x80;
            sample = -sample;
        }
        // Clipping at 32635 keeps the biased sample at 32767 or below, so the exponent search
        // never needs a bit above 0x4000. It also catches -32768, whose negation is 32768.
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        int exponent = 7;
        // Finds the highest set bit from bit 14 down. For example, 1000 becomes 1132 after the
        // bias and bit 10 is the first set bit, giving exponent 3 and mantissa (1132 >> 6) & 0x0f
        // = 1. The code is stored inverted as 0xCE, which the table decodes to 988.
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
