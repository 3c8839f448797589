/*
 * Timer task that starts the subscription to the own presence URI again when its scheduled time is
 * reached.
 */
package com.jalreto.mcclient.events;

import java.util.TimerTask;

/**
 * Renews the first subscription, the one to the own presence URI (BSS presence), when the
 * scheduled time has come (see PresenceManager.scheduleSubscribe with startSub).
 */
final class FirstSubscribeTask extends TimerTask {

	final PresenceManager manager;

	FirstSubscribeTask(PresenceManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		// subscribeTime is reset before the store is handed the URI again.
		manager.subscribeTime = 0L;
		// Setting the presence URI in PresenceStore is what renews the subscription here.
		PresenceStore.get(manager.context).setPresenceUri(manager.presenceUri);
	}
}
