/*
 * Clears resetDialog.restarting before cancelling the dialog, so the flag is already false when
 * any cancel listener of the dialog runs.
 */
package com.jalreto.mcclient.gui.aastra;

import android.content.DialogInterface;

/**
 * Closes the restart confirmation; nothing is reset.
 */
final class FactoryResetCancelListener implements DialogInterface.OnClickListener {

	final FactoryResetDialog resetDialog;

	FactoryResetCancelListener(FactoryResetDialog resetDialog) {
		this.resetDialog = resetDialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		resetDialog.restarting = false;
		dialog.cancel();
	}
}
