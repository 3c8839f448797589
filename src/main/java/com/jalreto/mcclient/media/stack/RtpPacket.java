/*
 * Wraps a byte array that holds one RTP packet plus spare room for the SRTP tag, with a separate
 * logical length that can be shorter than the array. Header fields are read and written at fixed
 * byte positions in network order. The payload offset and size account for the CSRC list, a header
 * extension and padding.
 */
package com.jalreto.mcclient.media.stack;

/**
 * An RTP packet (RFC 3550): the 12-byte fixed header followed by the payload, in one buffer.
 */
public final class RtpPacket {
    public static final int HEADER_SIZE = 12;

    private static volatile long packetsSent = 0;

    private byte[] buffer;
    /**
     * Bytes in use. The array can be longer because of the tag room and because resize never
     * shrinks it.
     */
    private int length;

    public RtpPacket(int length) {
        buffer = new byte[length + RtpSession.SRTP_TAG_SIZE];
        this.length = length;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return length;
    }

    /**
     * Sets the packet length, growing the buffer if needed (with room for an SRTP tag).
     */
    public void resize(int newLength) {
        if (newLength > buffer.length) {
            buffer = new byte[newLength + RtpSession.SRTP_TAG_SIZE];
        }
        length = newLength;
    }

    public void setData(byte[] data, int dataLength) {
        resize(dataLength);
        System.arraycopy(data, 0, buffer, 0, dataLength);
    }

    public void copyFrom(RtpPacket other) {
        setData(other.buffer, other.length);
    }

    /**
     * Writes the fixed header: version 2, no padding, extension or CSRC.
     */
    public void setHeader(int payloadType, boolean marker, int sequence, long timestamp, long ssrc) {
        buffer[0] = (byte) 0x80;
        buffer[1] = (byte) ((marker ? 0x80 : 0) | (payloadType & 0x7f));
        buffer[2] = (byte) (sequence >> 8);
        buffer[3] = (byte) sequence;
        for (int i = 0; i < 4; i++) {
            // Writes the timestamp and SSRC big-endian, keeping only their low 32 bits.
            buffer[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            buffer[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
    }

    public int getVersion() {
        return (buffer[0] >> 6) & 0x03;
    }

    public int getPayloadType() {
        return buffer[1] & 0x7f;
    }

    public int getSequenceNumber() {
        return ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
    }

    /**
     * Offset of the payload: after the fixed header, the CSRC list and a header extension.
     */
    public int getPayloadOffset() {
        int offset = HEADER_SIZE + 4 * (buffer[0] & 0x0f);
        if ((buffer[0] & 0x10) != 0 && offset + 4 <= length) {
            // The second word of the extension header gives its length in 32-bit words, so a
            // length of 3 adds 4 + 12 bytes. The bound check skips this step when the packet is
            // too short to hold that header.
            offset += 4 + 4 * (((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff));
        }
        return offset;
    }

    public int getPayloadSize() {
        // When the padding bit is set, the last byte counts the padding bytes. The result never
        // falls below 0.
        int padding = ((buffer[0] & 0x20) != 0 && length > 0) ? (buffer[length - 1] & 0xff) : 0;
        return Math.max(0, length - getPayloadOffset() - padding);
    }

    /**
     * Counts the packets sent by all sessions.
     */
    public static void onPacketSent() {
        packetsSent++;
    }
}
