/*
 * Acts as a one-shot listener: the first connection event settles it. Success removes it and
 * starts registration through machine.onStartReg, while failure only removes it; all registration
 * events are ignored.
 */
package com.jalreto.mcclient.sip;

/**
 * The "then register" half of RegistrationStateMachine.connectAndRegister: once the connection
 * to the proxy is up it starts the registration; it removes itself when the connection attempt
 * has ended either way.
 */
final class ConnectListener implements RegistrationListener {

	private final RegistrationStateMachine machine;

	ConnectListener(RegistrationStateMachine machine) {
		this.machine = machine;
	}

	@Override
	public void onConnected2Proxy() {
		// It is removed before registration starts, so a later onConnected2Proxy cannot start
		// another registration through this listener.
		machine.removeListener(this);
		machine.onStartReg();
	}

	@Override
	public void onConnection2ProxyFailed() {
		machine.removeListener(this);
	}

	@Override
	public void onRegError(int error) {
	}

	@Override
	public void onRegOK(String cfwStatus, String dndStatus) {
	}

	@Override
	public void onRegTimeout() {
	}

	@Override
	public void onRegExpire() {
	}

	@Override
	public void onRegUnauthorized() {
	}

	@Override
	public void onStartReg() {
	}

	@Override
	public void onConnectionToServerLost() {
	}
}
