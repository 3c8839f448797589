/*
 * Only cancels the dialog; cancel, unlike dismiss, also fires any cancel listener the dialog has.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;

/**
 * Closes the exit dialog and stays in the client.
 */
final class ExitCancelListener implements DialogInterface.OnClickListener {
	final MCClient client;

	ExitCancelListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
