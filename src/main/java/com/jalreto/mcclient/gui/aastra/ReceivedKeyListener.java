/*
 * Maps the back key on the received-settings dialog to the dialog's negative listener with
 * BUTTON_NEGATIVE, so back behaves exactly like Cancel.
 */
package com.jalreto.mcclient.gui.aastra;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The back key declines the received configuration SMS like Cancel.
 */
final class ReceivedKeyListener implements DialogInterface.OnKeyListener {

	final SettingsReceivedDialog receivedDialog;

	ReceivedKeyListener(SettingsReceivedDialog receivedDialog) {
		this.receivedDialog = receivedDialog;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			receivedDialog.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			// Returning true consumes the key, so the dialog's own back handling does not also
			// run; other keys return false.
			return true;
		}
		return false;
	}
}
