/*
 * Updates the conversation screen's presence icon after a presence change. It reads the fragment's
 * contact and image view directly, so it runs on the UI thread.
 */
package com.jalreto.mcclient.gui.presence;

/**
 * Shows the new presence of the conversation's contact (runs on the UI thread).
 */
final class IncomingMessageTask implements Runnable {

	final ConversationFragment fragment;

	/** The user whose presence changed, null for all. */
	final String userUri;

	IncomingMessageTask(ConversationFragment fragment, String userUri) {
		this.fragment = fragment;
		this.userUri = userUri;
	}

	@Override
	public final void run() {
		// Needs a shown contact and an attached fragment, whose activity supplies the icon; a null
		// URI matches any contact.
		if (fragment.contact != null && fragment.getActivity() != null
				&& (userUri == null || userUri.equals(fragment.contact.getNumber()))) {
			fragment.presenceImage.setImageResource(fragment.contact.getPresenceIcon(fragment.getActivity()));
		}
	}
}
