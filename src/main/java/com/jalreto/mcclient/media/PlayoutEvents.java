/*
 * Single shared set of playout counters that only increase; each on method adds one to its own
 * counter.
 */
package com.jalreto.mcclient.media;

/**
 * Counts the jitter buffer's playout events.
 */
public final class PlayoutEvents {
    private static final PlayoutEvents INSTANCE = new PlayoutEvents();

    /**
     * Volatile so a count written by one thread is seen by others.
     */
    private volatile long requests;
    private volatile long underruns;
    private volatile long arrivals;
    private volatile long overruns;
    private volatile long discards;

    private PlayoutEvents() {
    }

    public static PlayoutEvents getInstance() {
        return INSTANCE;
    }

    public void onPlayoutRequest() {
        requests++;
    }

    public void onUnderrun() {
        underruns++;
    }

    public void onPacketArrived() {
        arrivals++;
    }

    public void onOverrun() {
        overruns++;
    }

    public void onPacketDiscarded() {
        discards++;
    }
}
