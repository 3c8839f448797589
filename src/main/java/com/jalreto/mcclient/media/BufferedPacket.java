/*
 * Reusable holder for one packet; data has a fixed size, so only type and sequence change.
 */
package com.jalreto.mcclient.media;

/**
 * One packet taken from the jitter buffer: its type (JitterBuffer.PACKET_*), payload and sequence.
 */
public final class BufferedPacket {
    public int type;
    public final byte[] data;
    public int sequence;

    public BufferedPacket(int size) {
        data = new byte[size];
    }
}
