/*
 * Shows a new own presence state in the dialer's icon, posted to run on the UI.
 */
package com.jalreto.mcclient.contacts;

import com.jalreto.mcclient.events.PresenceIcons;

/**
 * Shows a new own presence state in the dialer's presence icon.
 */
final class PresenceUpdateTask implements Runnable {
	final DialerFragment fragment;
	final int state;

	PresenceUpdateTask(DialerFragment fragment, int state) {
		this.fragment = fragment;
		this.state = state;
	}

	@Override
	public final void run() {
		// No icon view means nothing to update, and the state is dropped.
		if (fragment.presenceIcon != null) {
			fragment.presenceIcon.setImageResource(PresenceIcons.getIconForState(state));
		}
	}
}
