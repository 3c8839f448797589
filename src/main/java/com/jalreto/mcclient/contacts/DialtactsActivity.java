/*
 * Main screen with a navigation drawer that switches a paging view between the dialer, contacts
 * and call history fragments, starting on the dialer. onCreate saves the launching intent's data
 * URI for a later consumePendingUri call, sets the window to show over the lock screen, applies
 * the theme and builds the drawer. The running activity is kept in a static field from onCreate
 * until onDestroy, so other code can reach it through getInstance, and applyTabColors depends on
 * it. Menu selections are passed to the drawer adapter.
 */
package com.jalreto.mcclient.contacts;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalreto.mcclient.gui.DrawerItem;
import com.jalreto.mcclient.gui.NavigationDrawerAdapter;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.SuspendableViewPager;
import com.jalreto.mcclient.calllog.CallHistoryFragment;
import com.jalreto.util.AppUtils;

public class DialtactsActivity extends SherlockFragmentActivity {
	public static final String TAB_DIAL = "dial";
	public static final String TAB_CONTACTS = "contacts";
	public static final String TAB_HISTORY = "history";

	public static boolean sRedirectRequested = false;
	static final String IGNORE_STATE_KEY = "ignore-state";

	private static final String TAG = "DialtactsActivity";
	
	private SuspendableViewPager pager;
	private NavigationDrawerAdapter navigator;

	/**
	 * Null before the first onCreate and after onDestroy, so callers of getInstance must check for
	 * null.
	 */
	private static DialtactsActivity instance = null;
	
	public static DialtactsActivity getInstance() {
		return instance;
	}

	// Colors all tabs with the normal color and the current tab with the
	// selected color.
	private static void applyTabColors(TabHost tabHost) {
		// Uses the static instance for resources, so it must only be called while the activity
		// exists.
		for (int i=0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(instance.getResources().getColor(R.color.tab_normal_color));
		}
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(instance.getResources().getColor(R.color.tab_selected_color));
	}


	private void initTabs() {
		try {
			ListView drawer = (ListView)findViewById(R.id.main_drawer);
			DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.main_drawer_layout);

			pager = (SuspendableViewPager) findViewById(R.id.pager);
			pager.setPageMargin(10);

			// The adapter ties the drawer list, the drawer layout and the pager together; the TAB_
			// keys given to addItem are the names selectItem takes.
			navigator = new NavigationDrawerAdapter(this, pager, drawerLayout, drawer);

			navigator.addItem(new DrawerItem(TAB_DIAL, DialerFragment.class, R.string.tab_dialer, R.drawable.ic_ab_dial));
			navigator.addItem(new DrawerItem(TAB_CONTACTS, ContactsFragment.class, R.string.tab_contacts, R.drawable.ic_ab_contacts));
			navigator.addItem(new DrawerItem(TAB_HISTORY, CallHistoryFragment.class, R.string.tab_history, R.drawable.ic_ab_history));

			navigator.selectItem(TAB_DIAL);
		} catch (Exception e) {
			AppUtils.logException(TAG, e);
		}
	}


	private String pendingTab;

	/**
	 * Returns the pending tab and clears it.
	 * @return The pending tab (null if none)
	 */
	private String consumePendingTab() {
		String pending = pendingTab;
		pendingTab = null;
		return pending;
	}

	private Uri pendingUri = null;

	/**
	 * Returns the pending Uri and clears it.
	 * @return The pending Uri (null if none)
	 */
	public final Uri consumePendingUri() {
		Uri pending = pendingUri;
		pendingUri = null;
		return pending;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		// a dial or view intent's number fills the dialer when it resumes
		pendingUri = getIntent().getData();

		// Full screen, shown over the lock screen and turning the screen on.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		setTheme(AppUtils.getThemeResId());
		setContentView(R.layout.main);
		
		if (AppUtils.isLightTheme()) {
			findViewById(R.id.main_content_frame).setBackgroundResource(R.drawable.app_background_holo_light);
		}
		
		initTabs();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static reference so getInstance no longer returns a destroyed activity.
		instance = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The adapter's return value decides whether the menu event counts as handled.
		return navigator.handleHomeItem(item);
	}
}
