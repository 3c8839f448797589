/*
 * Supplies the conversation cursor: each load asks MessageService for the messages exchanged with
 * the current contact's number.
 */
package com.jalreto.mcclient.gui.presence;

import android.content.Context;
import android.database.Cursor;

import com.jalreto.mcclient.events.MessageService;
import com.jalreto.mcclient.service.ContentLoader;

/**
 * The messages exchanged with the fragment's contact.
 */
final class ConversationLoader extends ContentLoader {

	final ConversationFragment fragment;

	ConversationLoader(ConversationFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
	}

	@Override
	protected final Cursor query() {
		// fragment.contact is read at query time, so it must be set before the loader runs.
		return MessageService.queryConversation(fragment.contact.getNumber());
	}
}
