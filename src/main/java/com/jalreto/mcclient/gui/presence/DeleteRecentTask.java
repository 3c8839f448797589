/*
 * Deletes the conversation of fragment.selectedUser as read when the task runs, not when it was
 * created, so a later selection changes what gets deleted.
 */
package com.jalreto.mcclient.gui.presence;

import com.jalreto.mcclient.events.MessageService;

/**
 * Deletes the conversation chosen in the context menu; the store tells the list.
 */
final class DeleteRecentTask implements Runnable {

	final RecentMessagesFragment fragment;

	DeleteRecentTask(RecentMessagesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		MessageService.deleteConversation(fragment.selectedUser);
	}
}
