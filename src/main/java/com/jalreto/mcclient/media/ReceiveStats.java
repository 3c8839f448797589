/*
 * One shared pair of counters for received packets and played bytes; reset sets both to zero.
 */
package com.jalreto.mcclient.media;

/**
 * Counts the RTP packets received and the bytes played in the current call.
 */
public final class ReceiveStats {
    private static final ReceiveStats INSTANCE = new ReceiveStats();

    private volatile long packetsReceived;
    private volatile long bytesPlayed;

    private ReceiveStats() {
    }

    public static ReceiveStats getInstance() {
        return INSTANCE;
    }

    public void reset() {
        packetsReceived = 0;
        bytesPlayed = 0;
    }

    public void onPacketReceived() {
        packetsReceived++;
    }

    /**
     * count is added as given; reset is the only way back to zero.
     */
    public void addPlayedBytes(int count) {
        bytesPlayed += count;
    }
}
