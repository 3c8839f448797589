/*
 * Sends the back key on the factory reset confirmation through the dialog's own negative listener,
 * so back and Cancel share one path.
 */
package com.jalreto.mcclient.gui.aastra;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The back key closes the restart confirmation like Cancel.
 */
final class FactoryResetKeyListener implements DialogInterface.OnKeyListener {

	final FactoryResetDialog resetDialog;

	FactoryResetKeyListener(FactoryResetDialog resetDialog) {
		this.resetDialog = resetDialog;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only back is taken; other keys return false and get the dialog's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			resetDialog.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			return true;
		}
		return false;
	}
}
