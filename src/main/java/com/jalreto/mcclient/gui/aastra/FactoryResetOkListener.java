/*
 * Confirms the factory reset. It logs the choice, closes the dialog, wipes the stored settings and
 * restarts the client, taking the tag and context from the owning dialog.
 */
package com.jalreto.mcclient.gui.aastra;

import android.content.DialogInterface;

import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

/**
 * Resets all settings and restarts the client.
 */
final class FactoryResetOkListener implements DialogInterface.OnClickListener {

	final FactoryResetDialog resetDialog;

	FactoryResetOkListener(FactoryResetDialog resetDialog) {
		this.resetDialog = resetDialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Logger.log(resetDialog.logTag, "OK key pressed; factory reset and restart");
		// The dialog is closed first, so it is gone before the settings are wiped and the restart
		// begins.
		dialog.dismiss();
		SettingsStore.factoryReset(resetDialog.context);
		AppUtils.resetApplication(resetDialog.context, true);
	}
}
