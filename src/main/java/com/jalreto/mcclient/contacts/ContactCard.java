/*
 * Hosts one ContactCardFragment in the activity's content view, passing the launching intent's
 * extras through unchanged as the fragment's arguments.
 */
package com.jalreto.mcclient.contacts;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalreto.util.AppUtils;

/**
 * Shows one contact card; the intent extras ("contact", "finish_activity_after_call") become the
 * arguments of its ContactCardFragment.
 */
public class ContactCard extends SherlockFragmentActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that every view created afterwards is built
		// with it.
		setTheme(AppUtils.getThemeResId());
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager restores the fragment itself, so adding it again here
		// would stack a second copy under the same tag.
		if (savedInstanceState == null) {
			ContactCardFragment frag = new ContactCardFragment();
			frag.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, frag, ContactCardFragment.FRAGMENT_TAG).commit();
		}
	}

}
