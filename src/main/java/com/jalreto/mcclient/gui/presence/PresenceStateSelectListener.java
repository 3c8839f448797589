/*
 * Handles a click in the own presence state dialog. The clicked row index is the presence code,
 * which PresenceMapper turns into the SIP state; that state is stored, published through
 * PresenceManager and handed back to the fragment.
 */
package com.jalreto.mcclient.gui.presence;

import android.content.Context;
import android.content.DialogInterface;

import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.events.PresenceMapper;
import com.jalreto.mcclient.gui.settings.SettingsStore;

/**
 * Sets and publishes the own presence state chosen in the state dialog, and keeps it as the
 * last IM status.
 */
final class PresenceStateSelectListener implements DialogInterface.OnClickListener {

	final RecentMessagesFragment fragment;

	final String[] states;

	PresenceStateSelectListener(RecentMessagesFragment fragment, String[] states) {
		this.fragment = fragment;
		this.states = states;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Context context = fragment.getActivity().getApplicationContext();
		int state = PresenceMapper.toSipState(which);
		// Stored before publishing, and as the string of the SIP state, not of the row index.
		SettingsStore.setLastImStatus(context, String.valueOf(state));
		PresenceManager.getInstance(context).setPresenceByCode(which);
		fragment.onPresenceChanged(state);
	}
}
