/*
 * Cursor source of the conversations list: the ContentLoader base calls query, which hands over
 * MessageService's latest message of each conversation, and the owning fragment is kept alongside.
 */
package com.jalreto.mcclient.gui.presence;

import android.content.Context;
import android.database.Cursor;

import com.jalreto.mcclient.events.MessageService;
import com.jalreto.mcclient.service.ContentLoader;

/**
 * The latest message of each conversation.
 */
final class RecentMessagesLoader extends ContentLoader {

	final RecentMessagesFragment fragment;

	RecentMessagesLoader(RecentMessagesFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
	}

	@Override
	protected final Cursor query() {
		return MessageService.queryRecent();
	}
}
