/*
 * Runnable around MessageService.deleteAll that never touches the fragment it holds.
 */
package com.jalreto.mcclient.gui.presence;

import com.jalreto.mcclient.events.MessageService;

/**
 * Deletes every conversation; the store tells the list.
 */
final class DeleteAllTask implements Runnable {

	final RecentMessagesFragment fragment;

	DeleteAllTask(RecentMessagesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		MessageService.deleteAll();
	}
}
