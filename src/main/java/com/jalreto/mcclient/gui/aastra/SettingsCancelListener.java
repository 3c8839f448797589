/*
 * Cancel on the provisioning result dialog cancels it and never restarts the client, unlike
 * SettingsOkListener, which can.
 */
package com.jalreto.mcclient.gui.aastra;

import android.content.DialogInterface;

/**
 * Closes the result dialog without a restart.
 */
final class SettingsCancelListener implements DialogInterface.OnClickListener {

	final SettingsDialog settingsDialog;

	SettingsCancelListener(SettingsDialog settingsDialog) {
		this.settingsDialog = settingsDialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
