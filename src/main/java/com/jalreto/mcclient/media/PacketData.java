/*
 * Mutable pair of a byte array and the count of its bytes in use.
 */
package com.jalreto.mcclient.media;

/**
 * The bytes of one packet and their length.
 */
public final class PacketData {
    public byte[] data;
    public int length;
}
