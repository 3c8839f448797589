/*
 * Constant holder with a private constructor: three getters return the defaults for mic volume,
 * network mode and SIM switch.
 */
package com.jalreto.mcclient.gui.settings;

/**
 * Defaults of the settings that the code falls back to when a value is not stored; the same
 * values are in the res/raw/default_* files that SettingsStore.load writes on the first start.
 */
public final class SettingsDefaults {

	/** Mic volume step 4 of 0..13, shown as 0 (CallCard shows the step minus 4). */
	private static final int DEFAULT_MIC_VOLUME = 4;
	/** Network mode 1: dual mode, WLAN and mobile network. */
	private static final int DEFAULT_NETWORK_MODE = 1;
	/**
	 * The getters return these constants, so changing a default here leaves the res/raw files
	 * unchanged; the two must be kept equal by hand.
	 */
	private static final boolean DEFAULT_SIM_SWITCH_ACTIVE = false;

	private SettingsDefaults() {
	}

	public static int getDefaultMicVolume() {
		return DEFAULT_MIC_VOLUME;
	}

	public static int getDefaultNetworkMode() {
		return DEFAULT_NETWORK_MODE;
	}

	public static boolean isSimSwitchActiveDefault() {
		return DEFAULT_SIM_SWITCH_ACTIVE;
	}
}
