/*
 * Treats HOME or BACK on the SIM number dialog as the owner's cancel button, passing a null
 * dialog, and consumes the event; the key action is not checked, so key down and key up both fire
 * it.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
	final SimSwitchDialog owner;

	BackKeyListener(SimSwitchDialog dialog) {
		this.owner = dialog;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_HOME) || (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			this.owner.cancelListener.onClick(null, 0);
			return true;
		}
		return false;
	}
}
