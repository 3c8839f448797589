/*
 * Dialog click listener that dismisses the dialog first. Only BUTTON_POSITIVE sends the trace; any
 * other button, including a neutral one, clears the crash log.
 */
package com.jalreto.mcclient.gui;

import android.content.Context;
import android.content.DialogInterface;

import com.jalreto.mcclient.service.Logger;

/**
 * Answers the crash-log dialog: Yes mails the trace with the crash, No drops the crash log.
 */
final class CrashLogDialogListener implements DialogInterface.OnClickListener {
	final MCClient client;
	final Context context;

	CrashLogDialogListener(MCClient client, Context context) {
		this.client = client;
		this.context = context;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Logger.sendTrace(context);
		}
		else {
			Logger.clearCrashLog();
		}
	}
}
