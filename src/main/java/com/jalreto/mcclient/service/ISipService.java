/*
 * Declares the service calls the user interface makes: UI listener registration, call placing,
 * answering and hang-up, DTMF, registration, start and shutdown, activation, and state queries.
 * Every method declares RemoteException, so each caller must handle a failed binder call.
 */
package com.jalreto.mcclient.service;

import android.os.RemoteException;

import com.jalreto.mcclient.service.callstatus.CallSnapshot;

/**
 * What the user interface asks of SipService through its binder.
 */
public interface ISipService {
	void addUiListener(CallActionListener listener) throws RemoteException;

	void removeUiListener(CallActionListener listener) throws RemoteException;

	void sendCommand(String digit) throws RemoteException;

	/**
	 * terminatedFlag, like sendDtmf's terminate, is an int code, not a boolean.
	 */
	void placeCall(String dtmfSequence, boolean prefixed, int terminatedFlag) throws RemoteException;

	boolean activate(String key) throws RemoteException;

	long getStartTime() throws RemoteException;

	void reregister() throws RemoteException;

	int getRegistrationMode() throws RemoteException;

	void answerIncomingCall() throws RemoteException;

	void hangupCall() throws RemoteException;

	boolean isCallActive() throws RemoteException;

	boolean isGsmCallActive() throws RemoteException;

	boolean isActivationNeeded() throws RemoteException;

	boolean isMbiConfiguration() throws RemoteException;

	boolean isSimSwitched() throws RemoteException;

	boolean isRunning() throws RemoteException;

	void start() throws RemoteException;

	void shutdown() throws RemoteException;

	void unregister() throws RemoteException;

	void sendDtmf(String sequence, int terminate) throws RemoteException;

	CallSnapshot getCallSnapshot() throws RemoteException;

	void setSimNumber(String number) throws RemoteException;

	void dialDestination(String number, boolean callThrough) throws RemoteException;
}
