/*
 * Accepts the received provisioning SMS. The dialog closes, ProvisioningSmsProcessor applies the
 * SMS with the dialog's context, and its success flag decides what the result dialog shows.
 */
package com.jalreto.mcclient.gui.aastra;

import android.content.DialogInterface;

/**
 * Applies the received configuration SMS and shows the result.
 */
final class ReceivedOkListener implements DialogInterface.OnClickListener {

	final SettingsReceivedDialog receivedDialog;

	ReceivedOkListener(SettingsReceivedDialog receivedDialog) {
		this.receivedDialog = receivedDialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		boolean result = new ProvisioningSmsProcessor(receivedDialog.context).processReceivedSms();
		new SettingsDialog(receivedDialog.context).showSettingsResult(result);
	}
}
