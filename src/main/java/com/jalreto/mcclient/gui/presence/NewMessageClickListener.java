/*
 * Opens ConversationActivity with no peer in the intent, so the user picks the peer on that
 * screen; the fragment's activity serves as the intent's context.
 */
package com.jalreto.mcclient.gui.presence;

import android.content.Intent;
import android.view.View;

/**
 * Starts a new conversation (the peer is picked there).
 */
final class NewMessageClickListener implements View.OnClickListener {

	final RecentMessagesFragment fragment;

	NewMessageClickListener(RecentMessagesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		fragment.startActivity(new Intent(fragment.getActivity(), ConversationActivity.class));
	}
}
