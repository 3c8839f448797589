/*
 * Writes the text PresenceMapper gives for a SIP state into the IM settings' status preference
 * summary; it touches the preference directly, hence the UI thread.
 */
package com.jalreto.mcclient.gui.settings;

import com.jalreto.mcclient.events.PresenceMapper;

/**
 * Shows a changed presence state in the IM settings' status entry; runs on the UI thread.
 */
final class PresenceStateUpdater implements Runnable {

	final IMSettings settings;
	final int state;

	PresenceStateUpdater(IMSettings settings, int state) {
		this.settings = settings;
		this.state = state;
	}

	@Override
	public final void run() {
		settings.statusPref.setSummary(PresenceMapper.getStateText(settings, state));
	}
}
