/*
 * Cancel button of the factory reset confirmation: it cancels the dialog and changes nothing, and
 * FactoryResetKeyListener routes the back key here too.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;

/**
 * Closes the factory reset confirmation without a reset.
 */
final class FactoryResetCancelListener implements DialogInterface.OnClickListener {

	final FactoryReset screen;

	FactoryResetCancelListener(FactoryReset screen) {
		this.screen = screen;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
