/*
 * Long-press handler on the fragment's own presence pane. It opens IMSettings from the fragment's
 * activity and returns true, which consumes the press so no click follows.
 */
package com.jalreto.mcclient.gui.presence;

import android.content.Intent;
import android.view.View;

import com.jalreto.mcclient.gui.settings.IMSettings;

/**
 * A long press on the own presence opens the presence and IM settings.
 */
final class ClickPaneLongClickListener implements View.OnLongClickListener {

	final RecentMessagesFragment fragment;

	ClickPaneLongClickListener(RecentMessagesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onLongClick(View view) {
		fragment.startActivity(new Intent(fragment.getActivity(), IMSettings.class));
		return true;
	}
}
