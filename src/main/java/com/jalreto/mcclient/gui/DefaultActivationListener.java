/*
 * Clears activationTask in every case. On success it registers; on failure it calls
 * exitApplication only when AppUtils.isFreeUserAllowed returns false, and otherwise does nothing
 * more.
 */
package com.jalreto.mcclient.gui;

import com.jalreto.util.AppUtils;

/**
 * Ends the activation asked for by an expired trial: an activated client goes on registering;
 * without a licence it closes, unless the brand allows free use.
 */
final class DefaultActivationListener implements ActivationListener {
	final MCClient client;

	DefaultActivationListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onActivationResult(boolean result) {
		client.activationTask = null;
		if (result) {
			client.ensureSipRegistered();
		}
		else if (!AppUtils.isFreeUserAllowed()) {
			client.exitApplication();
		}
	}
}
