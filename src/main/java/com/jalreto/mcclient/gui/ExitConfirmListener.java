/*
 * Dismisses the exit dialog before closeApplication runs, so no dialog window is still open while
 * the client shuts down.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;

/**
 * The user confirmed Exit: unregister, stop the service and close.
 */
final class ExitConfirmListener implements DialogInterface.OnClickListener {
	final MCClient client;

	ExitConfirmListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		client.closeApplication();
	}
}
