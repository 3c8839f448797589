/*
 * Sends the back key on the provisioning result dialog to its negative listener and consumes it;
 * any other key returns false, so the dialog handles it normally.
 */
package com.jalreto.mcclient.gui.aastra;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The back key closes the result dialog like Cancel.
 */
final class SettingsKeyListener implements DialogInterface.OnKeyListener {

	final SettingsDialog settingsDialog;

	SettingsKeyListener(SettingsDialog settingsDialog) {
		this.settingsDialog = settingsDialog;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			settingsDialog.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			return true;
		}
		return false;
	}
}
