/*
 * Cancel button of the admin PIN prompt on the about screen: it cancels the dialog, so the access
 * level stays as it was.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;

/**
 * Closes the admin PIN prompt.
 */
final class PinCancelListener implements DialogInterface.OnClickListener {

	final AboutInfo aboutInfo;

	PinCancelListener(AboutInfo aboutInfo) {
		this.aboutInfo = aboutInfo;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
