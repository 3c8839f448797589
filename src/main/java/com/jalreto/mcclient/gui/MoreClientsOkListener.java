/*
 * Dismisses the dialog, then calls finish on the activity directly, not exitApplication or
 * closeApplication as the other exit paths do.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;

/**
 * Another client brand is installed: this one does not run.
 */
final class MoreClientsOkListener implements DialogInterface.OnClickListener {
	final MCClient client;

	MoreClientsOkListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		client.finish();
	}
}
