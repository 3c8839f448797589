/*
 * Second step of the disclaimer chain after EulaAcceptListener; both outcomes go straight to the
 * client, and the listener keeps no state of its own.
 */
package com.jalreto.mcclient.gui;

/**
 * The privacy statement was accepted: the start-up checks run. Declining closes the client.
 */
final class PrivacyAcceptListener implements DisclaimerCallbacks {
	final MCClient client;

	PrivacyAcceptListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onAccepted() {
		client.runStartupChecks();
	}

	@Override
	public final void onDeclined() {
		client.exitApplication();
	}
}
