/*
 * Only dismisses the dialog; no setting is read or written.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;

/**
 * Leaves the Wi-Fi sleep policy as it is.
 */
final class WifiSleepNoListener implements DialogInterface.OnClickListener {
	final MCClient client;

	WifiSleepNoListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
