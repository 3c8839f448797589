/*
 * Of all the callbacks, only onStateChanged acts. When one of four state codes arrives, the
 * listener posts itself to client.uiHandler, so run calls stopSipService on the UI thread. The
 * other callbacks are empty and asBinder returns null.
 */
package com.jalreto.mcclient.gui;

import android.os.IBinder;

import com.jalreto.mcclient.service.CallActionListener;
import com.jalreto.mcclient.service.callstatus.CallSnapshot;

/**
 * Waits for the un-REGISTER sent on exit: once the service is no longer registered it is stopped
 * and unbound, on the UI thread.
 */
final class ExitListener implements CallActionListener, Runnable {
	final MCClient client;
	/**
	 * Set on the first matching state, so later matching states post no second stop.
	 */
	private boolean stopping = false;

	ExitListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onReset() {
	}

	@Override
	public final void onStateChanged(int state, String text) {
		// The states that mean "not registered" (as in MCClient.handleSipState).
		switch (state) {
		case 0:
		case 3:
		case 5:
		case 16:
			if (!stopping) {
				stopping = true;
				client.uiHandler.post(this);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void onFlag(boolean flag) {
	}

	@Override
	public final void onText(String text) {
	}

	@Override
	public final void onClear() {
	}

	@Override
	public final void onEvent(CallSnapshot snapshot) {
	}

	@Override
	public final IBinder asBinder() {
		return null;
	}

	@Override
	public final void run() {
		client.stopSipService();
	}
}
