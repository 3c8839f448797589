/*
 * Holds one pending feature between the menu pick and the dialled number. Its sequence, prefixed
 * flag and terminated flag are set when the feature is chosen and read back when the number comes
 * in. It starts with an empty sequence, prefixed false and flag -1.
 */
package com.jalreto.mcclient.gui.features;

/**
 * The feature whose number the user enters next (a menu feature that needs a number): its DTMF
 * sequence, whether the number is appended to it (prefixed) and its terminated flag. The next
 * number dialled is sent as this feature (SipServiceHandler message 9); an empty sequence means none.
 */
public final class FeatureCallTracker {

    private String dtmfSequence = "";
    private boolean prefixed = false;
    private int terminatedFlag = -1;
    private boolean waiting = false;

    public String getDtmfSequence() {
        return dtmfSequence;
    }

    public void setDtmfSequence(String sequence) {
        // null is stored as the empty string, so getDtmfSequence never returns null and an empty
        // result is the only "no feature" signal.
        dtmfSequence = sequence != null ? sequence : "";
    }

    /** The remembered feature's "prefixed" flag (sequence before the number). */
    public boolean getFeatureCode() {
        return prefixed;
    }

    public void setFeatureCode(boolean prefixed) {
        this.prefixed = prefixed;
    }

    /** The remembered feature's terminated flag, -1 when none. */
    public int getFeatureFlag() {
        return terminatedFlag;
    }

    /**
     * Stores the terminated flag that getFeatureFlag returns; pass -1 to mark that none is set.
     */
    public void setFeatureType(int flag) {
        terminatedFlag = flag;
    }

    /** A number was dialled for the remembered feature. */
    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }
}
