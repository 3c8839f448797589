/*
 * Asks the current main screen, if there is one, to redraw its network state.
 */
package com.jalreto.mcclient.service.ui;

import com.jalreto.mcclient.gui.MCClient;

/**
 * Redraws what shows the network state after a network event was handled: the main screen's
 * status values and drawer switches (MCClient's refresh message), when the main screen exists.
 */
public final class NetworkStatusUi {

	private NetworkStatusUi() {
	}

	/** May be called from any thread: the redraw is posted to the main screen's handler. */
	public static void refresh() {
		MCClient client = MCClient.getCurrentInstance();
		// Null when no main screen exists; the refresh is then dropped, not queued.
		if (client != null) {
			client.sendRefreshMessage();
		}
	}
}
