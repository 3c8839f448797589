/*
 * Fixed-size circular byte queue: push never waits for space and overwrites the oldest bytes when
 * full, while pop waits until enough bytes are queued.
 */
package com.jalreto.mcclient.media;

/**
 * Queue of encoded microphone bytes between the recorder and the RTP sender. When full, the
 * oldest bytes are dropped.
 */
public final class RingBuffer {
    private final byte[] data;
    private int readIndex = 0;
    private int available = 0;

    /**
     * @param sampleRate the sample rate; the buffer holds two seconds of 8-bit samples
     */
    public RingBuffer(int sampleRate) {
        // E.g. 8000 Hz gives 16000 bytes.
        data = new byte[2 * sampleRate];
    }

    public synchronized void push(byte[] src, int off, int len) {
        for (int i = 0; i < len; i++) {
            // Writes after the last queued byte; once full, readIndex moves too, dropping the
            // oldest byte.
            data[(readIndex + available) % data.length] = src[off + i];
            if (available == data.length) {
                readIndex = (readIndex + 1) % data.length;
            } else {
                available++;
            }
        }
        notifyAll();
    }

    /**
     * Waits until len bytes are buffered and takes them.
     */
    public synchronized void pop(byte[] dst, int off, int len) throws InterruptedException {
        // len must not exceed the capacity, as available never goes above it.
        while (available < len) {
            wait();
        }
        for (int i = 0; i < len; i++) {
            dst[off + i] = data[readIndex];
            readIndex = (readIndex + 1) % data.length;
        }
        available -= len;
    }
}
