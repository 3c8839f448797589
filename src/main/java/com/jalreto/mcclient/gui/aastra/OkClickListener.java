/*
 * OK button of the log level chooser. It only dismisses, because LogLevelClickListener has already
 * stored and applied each pick.
 */
package com.jalreto.mcclient.gui.aastra;

import android.content.DialogInterface;

/**
 * Closes the log level chooser; the level is stored when it is picked.
 */
final class OkClickListener implements DialogInterface.OnClickListener {

	final AastraSettingsScreen screen;

	OkClickListener(AastraSettingsScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
