/*
 * Scales each microphone sample by a factor derived from the volume level. With dynamic volume on,
 * it also runs a per-sample peak limiter whose gain persists between calls. The factor is
 * recomputed only when the level changes, while the limiter settings are read on every call. The
 * result is clamped to the 16-bit range.
 */
package com.jalreto.mcclient.media;

/**
 * Applies the microphone volume to the recorded samples and, with dynamic mic volume on, keeps
 * the peaks under the peak threshold.
 */
public final class SampleQueue {
    /** Volume level that leaves the samples unchanged (shown as 0 in the call screen). */
    private static final int UNITY_LEVEL = 4;
    /** Each volume level step is 2 dB. */
    private static final double DB_PER_LEVEL = 2.0;
    /** Samples it takes the limiter to recover by about two thirds of the way to full gain. */
    private static final float RECOVERY_SAMPLES = 4000f;

    private int level = UNITY_LEVEL;
    private float factor = 1.0f;
    private float limiterGain = 1.0f;

    /**
     * @param sample the recorded sample
     * @param micVol the mic volume level (0-13)
     * @param gain the gain level setting (max_idx_spread); not used by this volume stage
     * @param noise the noise level setting (max_loops); not used by this volume stage
     * @return the sample at the set volume
     */
    public short process(short sample, int micVol, int gain, int noise) {
        if (micVol != level) {
            level = micVol;
            // Level 4 gives factor 1, level 7 gives 10^(6/20) ≈ 2.0, and level 0 gives 10^(-8/20)
            // ≈ 0.40.
            factor = (float) Math.pow(10.0, (micVol - UNITY_LEVEL) * DB_PER_LEVEL / 20.0);
        }
        float value = sample * factor;
        if (AudioLevelSettings.isEnabled()) {
            float threshold = 32767f * AudioLevelSettings.getThresholdLevel() / 10000f;
            float magnitude = Math.abs(value * limiterGain);
            // A peak above the threshold drops the gain at once so that this sample lands exactly
            // on it. Otherwise the gain creeps back toward 1 by 1/4000 of the remaining gap per
            // sample. A threshold level of 5000 gives a threshold of about 16384.
            if (magnitude > threshold && magnitude > 0) {
                limiterGain = threshold / Math.abs(value);
            } else {
                limiterGain += (1.0f - limiterGain) / RECOVERY_SAMPLES;
            }
            value *= limiterGain;
        }
        if (value > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (value < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (short) value;
    }
}
