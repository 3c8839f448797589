/*
 * Refreshes the conversations list after a presence change, reading the fragment's adapter and
 * loader directly.
 */
package com.jalreto.mcclient.gui.presence;

import com.jalreto.mcclient.contacts.ContactsHandler;

/**
 * Shows the new presence of a peer in the conversations list (all peers when the URI is null).
 */
final class UserUpdateTask implements Runnable {

	final RecentMessagesFragment fragment;

	final String userUri;

	UserUpdateTask(RecentMessagesFragment fragment, String userUri) {
		this.fragment = fragment;
		this.userUri = userUri;
	}

	@Override
	public final void run() {
		// Null means any peer may have changed, so the list is invalidated and reloaded; otherwise
		// only the contact found for the URI goes to the adapter.
		if (userUri == null) {
			fragment.adapter.notifyDataSetInvalidated();
			fragment.loader.onContentChanged();
		} else {
			fragment.adapter.onContactChanged(ContactsHandler.findContact(userUri));
		}
	}
}
