/*
 * Thread subclass that holds the arguments of one feature download and, when started, passes them
 * unchanged to FeatureManager.fetchFeatures on the new thread. A Thread can be started only once,
 * so each instance serves one download.
 */
package com.jalreto.util;

import android.content.Context;

import com.jalreto.mcclient.service.ui.AlertListener;

/**
 * Downloads the feature file off the calling thread; the result is posted back by
 * {@link FeatureManager#fetchFeatures}.
 */
final class FeatureDownloadThread extends Thread {

	final Context context;
	final boolean showMessages;
	final String url;
	final AlertListener listener;
	final String callthrough;

	FeatureDownloadThread(Context context, boolean showMessages, String url,
			AlertListener listener, String callthrough) {
		// The fixed name makes this worker easy to pick out in thread dumps and logs.
		super("FeatureDownloadThread");
		this.context = context;
		this.showMessages = showMessages;
		this.url = url;
		this.listener = listener;
		this.callthrough = callthrough;
	}

	@Override
	public final void run() {
		// Runs on the new thread only when the thread is begun with start(); a direct call of
		// run() would download on the caller's thread.
		FeatureManager.fetchFeatures(context, showMessages, url, listener, callthrough);
	}
}
