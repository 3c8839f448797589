/*
 * Small replacement of the maker's missing J2ME-style connection library, written over java.net.
 */
package com.jalreto.network.media.io.transport;

/**
 * A datagram: a buffer and the length of its valid data.
 */
public final class Datagram {
    private byte[] data;
    private int length;

    Datagram(byte[] buffer, int length) {
        setData(buffer, length);
    }

    public void setData(byte[] buffer, int length) {
        this.data = buffer;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    void setLength(int length) {
        this.length = length;
    }

    /**
     * Makes the whole buffer available again, e.g. for the next receive.
     */
    public void reset() {
        length = data.length;
    }
}
