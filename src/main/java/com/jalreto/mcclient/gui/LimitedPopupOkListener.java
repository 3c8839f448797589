/*
 * Dismisses first, then resets client.limitedPopupShown. Dismiss does not fire the cancel
 * listener, so this reset is needed here as well.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;

/**
 * Closes the limited-functionality popup; a later notification tap may show it again.
 */
final class LimitedPopupOkListener implements DialogInterface.OnClickListener {
	final MCClient client;

	LimitedPopupOkListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		client.limitedPopupShown = false;
	}
}
