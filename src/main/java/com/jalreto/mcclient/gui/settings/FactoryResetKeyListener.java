/*
 * Sends the back key of the factory reset confirmation to the screen's cancel listener as a
 * negative click.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The back key closes the factory reset confirmation like Cancel.
 */
final class FactoryResetKeyListener implements DialogInterface.OnKeyListener {

	final FactoryReset screen;

	FactoryResetKeyListener(FactoryReset screen) {
		this.screen = screen;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			screen.cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			// True consumes the key so the dialog's own back handling does not run as well; other
			// keys return false and pass on.
			return true;
		}
		return false;
	}
}
