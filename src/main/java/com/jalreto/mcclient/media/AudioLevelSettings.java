package com.jalreto.mcclient.media;

import android.content.Context;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.settings.SettingsStore;

/**
 * Holds the audio level settings.
 */
public final class AudioLevelSettings {
    
    /** The Constant PERCENT_BASE. */
    private static final int PERCENT_BASE = 10000;
    
    /** The volume level. */
    private static int volumeLevel = ClientSettings.getMicVolume();
    
    /** The gain level. */
    private static int gainLevel = ClientSettings.getMaxIdxSpread();
    
    /** The noise level. */
    private static int noiseLevel = ClientSettings.getMaxLoops();
    
    /** The threshold level. */
    private static int thresholdLevel = ClientSettings.getPeakThreshold() * PERCENT_BASE / 100;
    
    /** The enabled flag. */
    private static boolean enabledFlag = ClientSettings.isDynamicMicVolumeEnabled();
    
    /**
     * Sets the volume level.
     * 
     * @param c
     *            the context object to save the preference to
     * @param volLevel
     *            the new mic volume level
     */
    public static void setVolumeLevel(final Context c, final int volLevel) {
        // The value is updated in memory and saved as a string preference; the other levels are
        // read only once, when the class loads.
        volumeLevel = volLevel;
        SettingsStore.setMicVolume(c, String.valueOf(volLevel));
    }
    
    /**
     * Is dynamic mic volume enabled?
     * 
     * @return true, if enabled
     */
    public static boolean isEnabled() {
        return enabledFlag;
    }
    
    /**
     * Gets the volume level.
     * 
     * @return the volume level
     */
    public static int getVolumeLevel() {
        return volumeLevel;
    }
    
    /**
     * Gets the gain level.
     * 
     * @return the gain level
     */
    public static int getGainLevel() {
        return gainLevel;
    }
    
    /**
     * Gets the noise level.
     * 
     * @return the noise level
     */
    public static int getNoiseLevel() {
        return noiseLevel;
    }
    
    /**
     * Gets the threshold level.
     * 
     * @return the threshold level
     */
    public static int getThresholdLevel() {
        return thresholdLevel;
    }
}
