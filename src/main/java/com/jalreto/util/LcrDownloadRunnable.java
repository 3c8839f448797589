/*
 * Runnable that holds the arguments of one LCR table download and passes them to
 * LcrTable.downloadLcrTable when run. The executor or thread that runs it decides where the
 * download happens.
 */
package com.jalreto.util;

import android.content.Context;

import com.jalreto.mcclient.service.ui.AlertListener;

/**
 * Downloads the LCR table off the calling thread.
 */
final class LcrDownloadRunnable implements Runnable {
	private final Context context;
	private final boolean showResult;
	private final String url;
	private final AlertListener alert;

	LcrDownloadRunnable(Context context, boolean showResult, String url, AlertListener alert) {
		this.context = context;
		this.showResult = showResult;
		this.url = url;
		this.alert = alert;
	}

	@Override
	public void run() {
		LcrTable.downloadLcrTable(context, showResult, url, alert);
	}
}
