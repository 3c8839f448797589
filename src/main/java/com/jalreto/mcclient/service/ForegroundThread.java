/*
 * Waits DELAY_MS, then starts MCClient from the service; an interrupt during the wait cancels the
 * start.
 */
package com.jalreto.mcclient.service;

import android.content.Intent;

import com.jalreto.mcclient.gui.MCClient;

/**
 * BlackBerry: after a GSM call the client placed, brings the client back in front of the phone's
 * own screen.
 */
final class ForegroundThread extends Thread {
	private static final long DELAY_MS = 1000L;

	private final SipService service;

	ForegroundThread(SipService service) {
		super("ForegroundThread");
		this.service = service;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(DELAY_MS);
		} catch (InterruptedException e) {
			return;
		}
		Intent intent = new Intent(service, MCClient.class);
		// NEW_TASK is required to start an activity from a service context; REORDER_TO_FRONT
		// brings an existing MCClient forward instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		service.startActivity(intent);
	}
}
