/*
 * Applies the presence state picked in the dialer's dialog, storing it and publishing it through
 * PresenceManager.
 */
package com.jalreto.mcclient.contacts;

import android.content.Context;
import android.content.DialogInterface;

import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.events.PresenceMapper;
import com.jalreto.mcclient.gui.settings.SettingsStore;

/**
 * Sets the own presence state chosen in the dialer's presence dialog; the row index is the
 * presence code. The icon follows when the state is published.
 */
final class PresenceStateClickListener implements DialogInterface.OnClickListener {
	final DialerFragment fragment;

	PresenceStateClickListener(DialerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The application context is used, so the store and manager do not keep the dialog's
		// activity alive.
		Context context = fragment.getActivity().getApplicationContext();
		// The settings keep the SIP form mapped from the row index, while the manager below gets
		// the raw index as its code.
		SettingsStore.setLastImStatus(context, String.valueOf(PresenceMapper.toSipState(which)));
		PresenceManager.getInstance(context).setPresenceByCode(which);
		// The dialog closes after the state is handed on; the icon changes later, when publishing
		// reports back.
		dialog.dismiss();
	}
}
