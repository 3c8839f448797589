/*
 * Wired as the SIM number dialog's cancel button and also run for BACK and HOME; it only sets
 * MCClient's static noSimSwitchDialogOnStart flag.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;

import com.jalreto.mcclient.service.Logger;

final class DontAskClickListener implements DialogInterface.OnClickListener {
	final SimSwitchDialog owner;

	DontAskClickListener(SimSwitchDialog dialog) {
		this.owner = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
            MCClient.noSimSwitchDialogOnStart = true;
		} catch (final Exception e) {
			Logger.logException(e);
		}
	}
}
