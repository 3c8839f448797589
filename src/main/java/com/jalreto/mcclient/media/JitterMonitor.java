/*
 * Keeps one process-wide count of played and lost packets; the playback side reports each outcome,
 * and once the counts cover two seconds at the current packet interval, the loss share decides
 * between poor and good. Listeners hear only a change of that state, and the counts restart with
 * each window. setPacketInterval starts over for a new call.
 */
package com.jalreto.mcclient.media;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the packet loss of the received audio and tells the listeners when the quality turns
 * poor or good again. Loss is judged over windows of about two seconds.
 */
public final class JitterMonitor {
    /** More than this share of the packets in a window was lost. */
    public static final int EVENT_POOR_QUALITY = 1;
    /** The loss went back under the limit. */
    public static final int EVENT_GOOD_QUALITY = 2;

    private static final int WINDOW_MS = 2000;
    private static final int POOR_LOSS_PERCENT = 10;
    private static final JitterMonitor INSTANCE = new JitterMonitor();

    /**
     * Copy-on-write so listeners can be added or removed while an event is delivered.
     */
    private final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<AudioEventListener>();
    /**
     * Length in ms of one packet; with 20 a window is 100 packets, with 30 it is 67.
     */
    private int packetInterval = 20;
    private int played = 0;
    private int lost = 0;
    private boolean poor = false;

    private JitterMonitor() {
    }

    public static JitterMonitor getInstance() {
        return INSTANCE;
    }

    public void addListener(AudioEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(AudioEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts a new call's monitoring with the packet interval in ms.
     */
    public synchronized void setPacketInterval(int interval) {
        packetInterval = interval;
        played = 0;
        lost = 0;
        poor = false;
    }

    /**
     * A received packet was played.
     */
    public void recordRead() {
        count(1, 0);
    }

    public void addLostPackets(int count) {
        count(0, count);
    }

    /**
     * The jitter buffer had no packet for its next slot: one packet interval is lost.
     */
    public void onIdle() {
        count(0, 1);
    }

    private void count(int playedCount, int lostCount) {
        int event = 0;
        synchronized (this) {
            played += playedCount;
            lost += lostCount;
            // E.g. at 20 ms the window closes when played + lost reaches 100.
            if ((played + lost) * packetInterval >= WINDOW_MS) {
                // Poor means more than 10% lost: 11 of 100 is poor, 10 of 100 is not.
                boolean nowPoor = lost * 100 > (played + lost) * POOR_LOSS_PERCENT;
                if (nowPoor != poor) {
                    poor = nowPoor;
                    event = nowPoor ? EVENT_POOR_QUALITY : EVENT_GOOD_QUALITY;
                }
                played = 0;
                lost = 0;
            }
        }
        // Listeners run after the lock is released, so a slow listener does not hold up threads
        // reporting packets.
        if (event != 0) {
            for (AudioEventListener listener : listeners) {
                listener.onCallEvent(event);
            }
        }
    }
}
