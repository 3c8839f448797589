/*
 * Timer task that zeroes manager.subscribeTime before calling startSubscribing; it runs on the
 * timer's thread, not the UI thread.
 */
package com.jalreto.mcclient.events;

import java.util.TimerTask;

/**
 * Subscribes again when the scheduled time has come (see PresenceManager.scheduleSubscribe).
 */
final class SubscribeTask extends TimerTask {

	final PresenceManager manager;

	SubscribeTask(PresenceManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		manager.subscribeTime = 0L;
		manager.startSubscribing();
	}
}
