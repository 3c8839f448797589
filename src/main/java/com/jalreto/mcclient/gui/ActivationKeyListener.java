/*
 * Dialog key listener that reroutes Back to the owning ActivationDialog's negativeListener,
 * passing BUTTON_NEGATIVE as if that button had been pressed. Every other key returns false, so
 * the dialog's default handling goes on for it.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back in the activation dialog acts as its negative button, so the dialog cannot be left without
 * going through the flow.
 */
final class ActivationKeyListener implements DialogInterface.OnKeyListener {
	final ActivationDialog owner;

	ActivationKeyListener(ActivationDialog dialog) {
		this.owner = dialog;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the release triggers the button; both halves of the key are consumed.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				this.owner.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
			// Returning true for both the down and the up event keeps the dialog's default Back
			// handling from running at all.
			return true;
		}
		return false;
	}
}
