package com.jalreto.mcclient.gui.features;

/**
 * Which feature menu a navigator serves.
 */
public enum NavigatorType {
	/** The features menu of the main screen (out-call features). */
	MAIN_SCREEN_NAVIGATOR
}
