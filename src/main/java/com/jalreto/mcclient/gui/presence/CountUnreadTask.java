/*
 * Reads the unread count from MessageService and passes it to showUnreadCount, which runs on
 * whatever thread executes this task.
 */
package com.jalreto.mcclient.gui.presence;

import com.jalreto.mcclient.events.MessageService;

/**
 * Counts the unread messages off the UI thread and shows the count.
 */
final class CountUnreadTask implements Runnable {

	final RecentMessagesFragment fragment;

	CountUnreadTask(RecentMessagesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.showUnreadCount(MessageService.countUnread());
	}
}
