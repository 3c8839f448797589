/*
 * Implemented by RegistrationEventListener and the one-shot ConnectListener. Every method must be
 * implemented, so each listener leaves the events it does not use as empty bodies.
 */
package com.jalreto.mcclient.sip;

/**
 * Told of the registration events after the RegistrationStateMachine's state handled them.
 */
public interface RegistrationListener {

	void onRegError(int error);

	/**
	 * @param cfwStatus the X-HPMC-CFW-Status of the 200, or null
	 * @param dndStatus the X-Jalreto-DnD-active of the 200, or null
	 */
	void onRegOK(String cfwStatus, String dndStatus);

	void onRegTimeout();

	void onRegExpire();

	void onRegUnauthorized();

	void onStartReg();

	void onConnected2Proxy();

	void onConnection2ProxyFailed();

	void onConnectionToServerLost();
}
