package com.jalreto.mcclient.service;

import android.os.IInterface;
import android.os.RemoteException;

import com.jalreto.mcclient.service.callstatus.CallSnapshot;

/**
 * Callback of the service to the user interface (Notifier, the screens, presence). The app runs
 * in one process, so the service calls it directly; asBinder() may return null.
 */
public interface CallActionListener extends IInterface {
	/** The listener was added to the service. */
	void onReset() throws RemoteException;

	/** Registration or call state changed (codes: see SipService.notifyCallState). */
	void onStateChanged(int state, String text) throws RemoteException;

	/** Handover in progress: true shows the wait indicator, false hides it. */
	void onFlag(boolean flag) throws RemoteException;

	/** A feature event, e.g. "Voicemail". */
	void onText(String text) throws RemoteException;

	/** The trial period is over. */
	void onClear() throws RemoteException;

	/** The PBX's call state changed. */
	void onEvent(CallSnapshot snapshot) throws RemoteException;
}
