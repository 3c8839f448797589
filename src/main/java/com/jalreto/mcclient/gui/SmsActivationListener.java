/*
 * Clears activationTask first in both outcomes. Unlike DefaultActivationListener, a failed
 * activation neither exits nor checks whether free use is allowed.
 */
package com.jalreto.mcclient.gui;

/**
 * Ends an activation started for a licence received by SMS: the client registers once activated
 * and otherwise stays as it is.
 */
final class SmsActivationListener implements ActivationListener {
	final MCClient client;

	SmsActivationListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onActivationResult(boolean result) {
		client.activationTask = null;
		if (result) {
			client.ensureSipRegistered();
		}
	}
}
