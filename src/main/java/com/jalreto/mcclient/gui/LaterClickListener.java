/*
 * Handler for the Later button; it does nothing, so the click only closes the dialog as
 * AlertDialog buttons do by default.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;

final class LaterClickListener implements DialogInterface.OnClickListener {
	final SimSwitchDialog owner;

	LaterClickListener(SimSwitchDialog dialog) {
		this.owner = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
			// do nothing
	}
}
