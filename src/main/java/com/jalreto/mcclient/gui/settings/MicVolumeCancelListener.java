/*
 * Cancel button of the mic volume dialog: it only cancels the dialog, so no level is written and
 * the stored one stays.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;

/**
 * Closes the mic volume dialog and keeps the stored level.
 */
final class MicVolumeCancelListener implements DialogInterface.OnClickListener {

	final SipSettingsActivity activity;

	MicVolumeCancelListener(SipSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
