/*
 * OK on the provisioning result dialog. It closes the dialog and restarts the client only when the
 * dialog marks a restart as needed.
 */
package com.jalreto.mcclient.gui.aastra;

import android.content.DialogInterface;

import com.jalreto.util.AppUtils;

/**
 * After applied provisioning settings the client restarts so they take effect; after a failure
 * the notice is only closed.
 */
final class SettingsOkListener implements DialogInterface.OnClickListener {

	final SettingsDialog settingsDialog;

	SettingsOkListener(SettingsDialog settingsDialog) {
		this.settingsDialog = settingsDialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// restartRequired is read from the dialog at click time; when it is false, the dismiss is
		// the only effect.
		if (settingsDialog.restartRequired) {
			AppUtils.resetApplication(settingsDialog.context, false);
		}
	}
}
