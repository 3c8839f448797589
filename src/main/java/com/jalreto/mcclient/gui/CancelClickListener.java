/*
 * Cancel button of the SIM switch confirmation; it cancels whichever dialog was clicked.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final SimSwitchDialog owner;

	CancelClickListener(SimSwitchDialog dialog) {
		this.owner = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
