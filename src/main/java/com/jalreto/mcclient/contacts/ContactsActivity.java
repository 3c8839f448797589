/*
 * Shows a ContactsFragment filling the content view, passing it the launching intent's extras as
 * arguments, and sets a light background when the light theme is active.
 */
package com.jalreto.mcclient.contacts;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

public class ContactsActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(AppUtils.getThemeResId());

		if (AppUtils.isLightTheme()) {
			findViewById(android.R.id.content).setBackgroundResource(R.drawable.app_background_holo_light);
		}

		// On recreation the fragment manager restores the earlier fragment, so adding a new one
		// would stack a duplicate.
		if (savedInstanceState != null) {
			return;
		}

		// Load the contacts fragment.
		ContactsFragment frag = new ContactsFragment();
		Bundle args = getIntent().getExtras();
		frag.setArguments(args);
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
	}

}
