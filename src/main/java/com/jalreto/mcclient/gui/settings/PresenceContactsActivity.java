/*
 * Shows PresenceContactsListFragment as the activity's whole content.
 */
package com.jalreto.mcclient.gui.settings;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts the list of contacts whose presence is watched (IM settings, "contacts").
 */
public class PresenceContactsActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start: after recreation the fragment manager restores the fragment, and
		// adding it again would stack a second list.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new PresenceContactsListFragment()).commit();
		}
	}
}
