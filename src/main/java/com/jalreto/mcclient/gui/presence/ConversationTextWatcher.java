/*
 * Watches the message editor. After every change, the send button is enabled only when a contact
 * is chosen and the text is non-empty; the other two callbacks do nothing.
 */
package com.jalreto.mcclient.gui.presence;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the send button while there is text to send to a chosen contact.
 */
final class ConversationTextWatcher implements TextWatcher {

	final ConversationFragment fragment;

	ConversationTextWatcher(ConversationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void afterTextChanged(Editable text) {
		fragment.sendButton.setEnabled(fragment.contact != null && text.length() > 0);
	}

	@Override
	public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence text, int start, int before, int count) {
	}
}
