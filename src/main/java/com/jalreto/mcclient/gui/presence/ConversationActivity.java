/*
 * Adds one ConversationFragment to the content view and passes the launching intent's extras
 * straight through as the fragment's arguments.
 */
package com.jalreto.mcclient.gui.presence;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts a {@link ConversationFragment}: the conversation with the peer given in the extras
 * (ConversationFragment.ARGUMENT_USER_ID), or a new one with a picker for the peer.
 */
public class ConversationActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only on first creation; after a recreation the fragment manager
		// restores the existing one, so adding again would stack a second fragment.
		if (savedInstanceState == null) {
			ConversationFragment fragment = new ConversationFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
