/*
 * Timer task that clears manager.restartTimer first and only then calls startup, on the timer's
 * thread.
 */
package com.jalreto.mcclient.events;

import java.util.TimerTask;

/**
 * Starts presence again after the delay of PresenceManager.restart.
 */
final class RestartTask extends TimerTask {

	final PresenceManager manager;

	RestartTask(PresenceManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		manager.restartTimer = null;
		manager.startup();
	}
}
