/*
 * Handles the cancel button of the activation dialog: it dismisses the dialog, then picks the next
 * screen from dialogState and, during key entry, from licenseState.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

/**
 * Click listener for the cancel button
 *
 */
final class ActivationClickListener2
implements DialogInterface.OnClickListener {
	
	/**
	 * Enclosing ActivationDialog
	 */
	final ActivationDialog dialog;

	/**
	 * Constructor.
	 * 
	 * @param d the
	 * 		<tt>ActivationDialog</tt> instance we belong to
	 */
	ActivationClickListener2(ActivationDialog d) {
		this.dialog = d;
	}

	@Override
	public final void onClick(DialogInterface d, int which) {

		// Dismissed before any branch, so cases that show nothing leave the dialog closed.
		this.dialog.dismiss();

		switch (dialog.dialogState) {
		case ACTIVATE_NOW_OR_LATER:
			this.dialog.showFirst();
			break;
		case EXIPIRED_TRAIL:
			// Without free-user mode, cancel returns to the first screen.
			if (AppUtils.isFreeUserAllowed()) {
				this.dialog.showBecomeFreeUserDialog();
			} else {
				this.dialog.showFirst();
			}
			break;
		case ENTERING_ACTIVATION_KEY:
			// Cancelling key entry returns to the screen matching the license state; any other
			// license state shows nothing.
			switch (this.dialog.licenseState) {
			case ACTIVATE_NOW_OR_LATER:
				this.dialog.showState(ActivationState.ACTIVATE_NOW_OR_LATER);
				break;
			case LICENSE_EXPIRED:
				this.dialog.showState(ActivationState.EXIPIRED_TRAIL);
				break;
			case KEY_INPUT_STARTED:
				this.dialog.showBecomeFreeUserDialog();
				break;
			}
			break;
		default:
			Logger.error("ActivationDialog",
					"Wrong state: " + this.dialog.dialogState.toString() + " and cancel button pressed");
			break;
		}

	}
}
