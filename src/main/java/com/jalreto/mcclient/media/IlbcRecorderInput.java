/*
 * Serves decoded iLBC audio to the player: when its queue of decoded samples is empty it takes the
 * next jitter-buffer packet, decodes each 50-byte frame into the queue, then hands the queue out
 * over as many reads as the caller's len needs. Packets that are not PACKET_NORMAL yield comfort
 * noise instead and leave the queue empty.
 */
package com.jalreto.mcclient.media;

import com.jalreto.mcclient.ClientSettings;

/**
 * Playback input for iLBC: decodes the 30 ms frames (50 bytes each) of the received packets and
 * feeds them to the echo canceller as far-end signal.
 */
public final class IlbcRecorderInput extends AudioRecorderBase {
    private final boolean aecEnabled;
    /**
     * decodedStart to decodedEnd is the part of decoded not yet returned; equal indices mean
     * empty.
     */
    private short[] decoded = new short[AudioProcessing.ILBC_FRAME_SAMPLES];
    private int decodedStart = 0;
    private int decodedEnd = 0;

    public IlbcRecorderInput(JitterBuffer jb, String codec, int ptime, AudioProcessing audioProcessor) {
        super(jb, codec, ptime, audioProcessor);
        aecEnabled = ClientSettings.isPreferenceSet();
    }

    @Override
    protected final void setFrameCount(int count) {
        buffer = new JitterBuffer(count, 30);
    }

    @Override
    protected final void onStart() {
        // Drops samples left over from an earlier start.
        decodedStart = 0;
        decodedEnd = 0;
    }

    @Override
    protected final void onStop() {
    }

    @Override
    public synchronized int read(short[] b, int off, int len) {
        if (decodedStart == decodedEnd) {
            // Reached only once every decoded sample was handed out, so none are skipped.
            BufferedPacket packet = buffer.nextPacket();
            if (packet.type != JitterBuffer.PACKET_NORMAL) {
                // At most one frame of noise, e.g. 240 samples for a len of 480.
                int count = silenceGenerator.generateComfortNoise(Math.min(len, AudioProcessing.ILBC_FRAME_SAMPLES));
                System.arraycopy(silenceGenerator.data, 0, b, off, count);
                return count;
            }
            // The frame count comes from the buffer's packet size, e.g. 100 bytes give two frames
            // and 480 samples.
            int frames = buffer.getPacketSize() / AudioProcessing.ILBC_FRAME_BYTES;
            // Grows the queue for larger packets; it never shrinks.
            if (decoded.length < frames * AudioProcessing.ILBC_FRAME_SAMPLES) {
                decoded = new short[frames * AudioProcessing.ILBC_FRAME_SAMPLES];
            }
            decodedStart = 0;
            decodedEnd = 0;
            for (int i = 0; i < frames; i++) {
                decodedEnd += audioProcessing.ilbcDecode(packet.data, i * AudioProcessing.ILBC_FRAME_BYTES,
                        AudioProcessing.ILBC_FRAME_BYTES, decoded, decodedEnd);
            }
            if (aecEnabled) {
                audioProcessing.aecFillFarend(decoded, 0, decodedEnd);
            }
            // Counts one played packet toward the loss window.
            JitterMonitor.getInstance().recordRead();
        }
        int count = Math.min(len, decodedEnd - decodedStart);
        System.arraycopy(decoded, decodedStart, b, off, count);
        decodedStart += count;
        return count;
    }
}
