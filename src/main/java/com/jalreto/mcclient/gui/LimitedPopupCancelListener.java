/*
 * Resets client.limitedPopupShown when the popup is cancelled by Back or an outside tap, matching
 * what the OK listener does for the button.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;

/**
 * The limited-functionality popup was cancelled; a later notification tap may show it again.
 */
final class LimitedPopupCancelListener implements DialogInterface.OnCancelListener {
	final MCClient client;

	LimitedPopupCancelListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		client.limitedPopupShown = false;
	}
}
