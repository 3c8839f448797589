/*
 * Static holder of the PBX's last active and parked call counts: setCounts writes both together,
 * and readers take each one separately.
 */
package com.jalreto.mcclient.gui.features;

/**
 * The number of active and of parked calls the PBX reported last (call state NOTIFY), which
 * decides whether a hang-up ends one leg (PBX code) and whether a handover is offered.
 */
public final class FeatureCallCounter {

    /**
     * volatile makes each count visible across threads, but a reader may still see a new active
     * count next to the old parked one.
     */
    private static volatile int active = 0;
    private static volatile int parked = 0;

    private FeatureCallCounter() {
    }

    public static void setCounts(int activeCalls, int parkedCalls) {
        active = activeCalls;
        parked = parkedCalls;
    }

    public static int getCurrentActive() {
        return active;
    }

    public static int getCurrentParked() {
        return parked;
    }
}
