/*
 * Click handler of the IM settings' presence state list. It logs the chosen label, stores the SIP
 * state as the last IM status, publishes the row's code through PresenceManager, and has the
 * summary updated.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;

import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.events.PresenceMapper;
import com.jalreto.mcclient.service.Logger;

/**
 * Sets the presence state chosen in the IM settings' state list; the row index is the presence
 * code that PresenceMapper turns into the SIP state.
 */
final class PresenceStateClickListener implements DialogInterface.OnClickListener {

	final IMSettings settings;
	final String[] states;

	PresenceStateClickListener(IMSettings settings, String[] states) {
		this.settings = settings;
		this.states = states;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// which indexes states, so the list must hold its labels in presence code order.
		Logger.info(IMSettings.TAG, "presence state chosen: " + states[which]);
		// Stored first, so a presence started later begins from the chosen state.
		SettingsStore.setLastImStatus(settings, String.valueOf(PresenceMapper.toSipState(which)));
		PresenceManager.getInstance(settings.getApplicationContext()).setPresenceByCode(which);
		// The summary shows the SIP state, the same value stored above.
		settings.runOnUiThread(new PresenceStateUpdater(settings, PresenceMapper.toSipState(which)));
		dialog.dismiss();
	}
}
