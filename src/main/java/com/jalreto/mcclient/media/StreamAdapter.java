/*
 * Runs on the receiver thread. It copies each payload, capped at the jitter buffer's packet size,
 * into a reused array and files it in the jitter buffer under a sequence number extended beyond 16
 * bits, so that keys keep increasing across wraps.
 */
package com.jalreto.mcclient.media;

import com.jalreto.mcclient.media.stack.ReceiveSink;
import com.jalreto.mcclient.media.stack.RtpPacket;

/**
 * Puts the payload of each received RTP packet into the playback input's jitter buffer.
 */
public final class StreamAdapter implements ReceiveSink {
    private final AudioRecorderBase input;
    /**
     * Reused for every packet and grown only when a longer payload arrives.
     */
    private byte[] payload = new byte[0];
    private int lastSequence = -1;
    private int cycles = 0;

    public StreamAdapter(AudioRecorderBase input) {
        this.input = input;
    }

    @Override
    public void onPacket(RtpPacket packet) {
        JitterBuffer jb = input.buffer;
        int length = Math.min(packet.getPayloadSize(), jb.getPacketSize());
        if (payload.length < length) {
            payload = new byte[length];
        }
        System.arraycopy(packet.getBuffer(), packet.getPayloadOffset(), payload, 0, length);

        // extend the 16-bit sequence number across wrap-arounds
        int sequence = packet.getSequenceNumber();
        // A drop of more than half the sequence space counts as a wrap. For example, 65535
        // followed by 0 raises cycles from 0 to 1 and gives key 65536. Smaller drops are late
        // packets and keep the current cycle.
        if (lastSequence >= 0 && sequence < lastSequence && lastSequence - sequence > 0x8000) {
            cycles++;
        }
        lastSequence = sequence;
        try {
            jb.put(cycles * 0x10000 + sequence, payload, length);
        } catch (IllegalStateException e) {
            // the sequence jumped too far (e.g. the peer restarted): start over with an empty buffer
            input.setFrameCount(jb.getPacketSize());
            input.buffer.put(cycles * 0x10000 + sequence, payload, length);
        }
    }
}
