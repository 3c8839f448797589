/*
 * Runnable that holds one DownloadResult and, when run, turns it into the LCR message and sends it
 * to at most one place.
 */
package com.jalreto.util;

import android.content.Context;

import com.jalreto.mcclient.service.DownloadKind;
import com.jalreto.mcclient.service.DownloadResult;
import com.jalreto.mcclient.service.ui.AlertListener;

/**
 * Tells the user how the LCR download went (on the main thread): to the waiting dialog when there
 * is one, else as a message when the user asked for the download.
 */
final class LcrPostTask implements Runnable {
	private final DownloadResult result;
	private final boolean showResult;
	private final AlertListener alert;
	private final Context context;

	LcrPostTask(DownloadResult result, boolean showResult, AlertListener alert, Context context) {
		this.result = result;
		this.showResult = showResult;
		this.alert = alert;
		this.context = context;
	}

	@Override
	public void run() {
		String message = result.getMessage(DownloadKind.LCR);
		// The listener takes precedence: when one is present, the message goes to it even if
		// showResult is false.
		if (alert != null) {
			alert.showMessage(message);
		} else if (showResult && context != null) {
			AppUtils.showMessage(context, message, null);
		}
	}
}
