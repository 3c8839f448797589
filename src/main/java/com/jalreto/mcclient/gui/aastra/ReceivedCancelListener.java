/*
 * Cancel of the received-settings dialog. cancel() rather than dismiss() also fires any cancel
 * listener set on the dialog, and the SMS is never processed.
 */
package com.jalreto.mcclient.gui.aastra;

import android.content.DialogInterface;

/**
 * Declines the received configuration SMS; nothing is applied.
 */
final class ReceivedCancelListener implements DialogInterface.OnClickListener {

	final SettingsReceivedDialog receivedDialog;

	ReceivedCancelListener(SettingsReceivedDialog receivedDialog) {
		this.receivedDialog = receivedDialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
