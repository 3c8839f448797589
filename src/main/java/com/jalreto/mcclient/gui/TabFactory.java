/*
 * Returns a fresh empty View for each tab, with a minimum size of zero, so the TabHost's own
 * content area takes no space while the pager draws the pages.
 */
package com.jalreto.mcclient.gui;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Tab content for TabsAdapter: an empty view, because the pager shows the pages.
 */
final class TabFactory implements TabHost.TabContentFactory {
	final Context context;

	TabFactory(Context context) {
		this.context = context;
	}

	@Override
	public final View createTabContent(String tag) {
		View view = new View(context);
		view.setMinimumWidth(0);
		view.setMinimumHeight(0);
		return view;
	}
}
