/*
 * Handles a pick in the log level chooser by handing the row index to both SettingsStore and the
 * logger.
 */
package com.jalreto.mcclient.gui.aastra;

import android.content.DialogInterface;

import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.Logger;

/**
 * Stores the chosen log level (row of R.array.log_level) and applies it at once.
 */
final class LogLevelClickListener implements DialogInterface.OnClickListener {

	final AastraSettingsScreen screen;

	LogLevelClickListener(AastraSettingsScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// which is the picked row index and is used unchanged as the level by both calls, so the
		// array order must match the logger's levels.
		SettingsStore.setLogLevel(screen, which);
		Logger.setLogLevel(which);
	}
}
