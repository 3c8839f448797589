/*
 * Clears the client's activationTask and then calls ensureSipRegistered whatever the result flag
 * says, so activating and postponing lead to the same next step.
 */
package com.jalreto.mcclient.gui;

/**
 * Ends the "activate now or later" step of the trial: the trial is still running, so the client
 * carries on whether or not a key was entered.
 */
final class ActivateLaterListener implements ActivationListener {
	final MCClient client;

	ActivateLaterListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onActivationResult(boolean result) {
		client.activationTask = null;
		client.ensureSipRegistered();
	}
}
