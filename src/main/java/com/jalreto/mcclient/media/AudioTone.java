/*
 * Lists the tones the client plays, each with its ToneGenerator tone type and a length in
 * milliseconds.
 */
package com.jalreto.mcclient.media;

import android.media.ToneGenerator;

/**
 * Tones that the client plays itself.
 */
public enum AudioTone {
    /** Tells the user in a call that another call is waiting. */
    CALL_WAITING(ToneGenerator.TONE_SUP_CALL_WAITING, 1000);

    final int toneType;
    final int durationMs;

    AudioTone(int toneType, int durationMs) {
        this.toneType = toneType;
        this.durationMs = durationMs;
    }
}
