/*
 * Handles every editor action, not only send, and always returns true so the action counts as
 * handled; while the send button is disabled, nothing is sent.
 */
package com.jalreto.mcclient.gui.presence;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Sends the message on the keyboard's send action.
 */
final class ConversationEditorListener implements TextView.OnEditorActionListener {

	final ConversationFragment fragment;

	ConversationEditorListener(ConversationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (fragment.sendButton.isEnabled()) {
			fragment.sendMessage();
		}
		return true;
	}
}
