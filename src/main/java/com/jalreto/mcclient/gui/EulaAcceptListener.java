/*
 * Chains the privacy DisclaimerDialog after the EULA. When show returns false, runStartupChecks is
 * called at once. When the dialog is shown, PrivacyAcceptListener calls runStartupChecks after
 * acceptance.
 */
package com.jalreto.mcclient.gui;

/**
 * After the EULA comes the privacy statement; once neither needs showing the start-up checks run.
 * Declining closes the client.
 */
final class EulaAcceptListener implements DisclaimerCallbacks {
	final MCClient client;

	EulaAcceptListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onAccepted() {
		DisclaimerDialog privacyDialog = new DisclaimerDialog(client, new PrivacyAcceptListener(client),
			DisclaimerDialog.PRIVACY_SHOWN_KEY, DisclaimerDialog.PRIVACY_URL);

		if (!privacyDialog.show()) {
			client.runStartupChecks();
		}
	}

	@Override
	public final void onDeclined() {
		client.exitApplication();
	}
}
