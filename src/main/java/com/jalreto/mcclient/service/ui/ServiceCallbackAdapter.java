/*
 * CallActionListener for the progress dialog that reacts only to state changes 7, 8 and 9 by
 * closing the progress and finishing the owner. All other callbacks are empty.
 */
package com.jalreto.mcclient.service.ui;

import android.os.IBinder;

import com.jalreto.mcclient.service.CallActionListener;
import com.jalreto.mcclient.service.callstatus.CallSnapshot;

/**
 * Closes the progress dialog when the service reports that the call it waits for has ended
 * (rejected 7, closed 8, cancelled by the peer 9).
 */
final class ServiceCallbackAdapter implements CallActionListener {
	final FmcProgressDialog owner;

	ServiceCallbackAdapter(FmcProgressDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onReset() {
	}

	@Override
	public final void onStateChanged(int state, String text) {
		switch (state) {
		case 7:
		case 8:
		case 9:
			// Dismisses the progress before finish, so it is gone before the owner closes.
			owner.dismissProgress();
			owner.finish();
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
		// Returns no binder, so the adapter is only usable as a local Java object.
		return null;
	}
}
