package com.jalreto.mcclient.events;

import java.util.TimerTask;

/**
 * Publishes the own state again before the publication expires (see PresenceManager.schedulePublish2).
 */
final class PublishTask extends TimerTask {

	final PresenceManager manager;

	PublishTask(PresenceManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		manager.setPresenceState2(manager.presenceState);
	}
}
