/*
 * CallActionListener whose onStateChanged calls handleSipState and then updateStatusValues on the
 * calling thread. onClear is posted to uiHandler, so run opens the activation dialog with
 * defaultActivationListener. The other callbacks do nothing.
 */
package com.jalreto.mcclient.gui;

import android.os.IBinder;

import com.jalreto.mcclient.service.CallActionListener;
import com.jalreto.mcclient.service.callstatus.CallSnapshot;

/**
 * The main screen's callback from SipService: service states update the DND row and the status
 * map; an expired trial opens the activation dialog on the UI thread.
 */
final class SipServiceStateListener implements CallActionListener, Runnable {
	final MCClient client;

	SipServiceStateListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onReset() {
	}

	@Override
	public final void onStateChanged(int state, String text) {
		client.handleSipState(state);
		client.updateStatusValues();
	}

	@Override
	public final void onFlag(boolean flag) {
	}

	@Override
	public final void onText(String text) {
	}

	/**
	 * The trial has expired.
	 */
	@Override
	public final void onClear() {
		// startActivation shows a dialog, so it is posted to the UI thread instead of running on
		// the thread that delivered the callback.
		client.uiHandler.post(this);
	}

	@Override
	public final void onEvent(CallSnapshot snapshot) {
	}

	/**
	 * This listener is used in-process, so no binder is returned.
	 */
	@Override
	public final IBinder asBinder() {
		return null;
	}

	@Override
	public final void run() {
		client.startActivation(client.defaultActivationListener);
	}
}
