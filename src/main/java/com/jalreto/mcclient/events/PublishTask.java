/*
 * Timer task that passes the manager's current presenceState back to setPresenceState, so each
 * repeated publish carries the same state as before.
 */
package com.jalreto.mcclient.events;

import java.util.TimerTask;

/**
 * Publishes the own state again before the publication expires (see PresenceManager.schedulePublish).
 */
final class PublishTask extends TimerTask {

	final PresenceManager manager;

	PublishTask(PresenceManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		manager.setPresenceState(manager.presenceState);
	}
}
