/*
 * The state-pattern contract: each state handles every event and receives the machine, so it can
 * change the machine's state or act on it. The events cover connect requests, device sleep, WLAN
 * and GPRS going up or down, the lost server connection and registration results. Here onRegOK
 * takes an int expires, unlike the listener's onRegOK, which takes the CFW and DnD header values.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.stack.gov.nist.siplite.ConnectionParams;

/**
 * A state of the RegistrationStateMachine: the machine hands each event to its current state;
 * toString() is the state's name.
 */
interface RegistrationState {

	void onConnect2Proxy(RegistrationStateMachine machine, ConnectionParams params);

	void onDeviceSleeping(RegistrationStateMachine machine);

	void onRegError(RegistrationStateMachine machine, int error);

	void onRegOK(RegistrationStateMachine machine, int expires);

	void onRegExpire(RegistrationStateMachine machine);

	void onRegTimeout(RegistrationStateMachine machine);

	void onRegUnauthorized(RegistrationStateMachine machine);

	void onStartReg(RegistrationStateMachine machine);

	void onStartUnreg(RegistrationStateMachine machine);

	void onConnected2Proxy(RegistrationStateMachine machine);

	void onConnection2ProxyFailed(RegistrationStateMachine machine);

	void onWLANDisconnected(RegistrationStateMachine machine);

	void onWLANConnected(RegistrationStateMachine machine);

	void onGPRSDisconnected(RegistrationStateMachine machine);

	void onGPRSConnected(RegistrationStateMachine machine);

	void onConnectionToServerLost(RegistrationStateMachine machine);
}
