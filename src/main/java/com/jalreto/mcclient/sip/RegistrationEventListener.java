/*
 * Turns registration events into call-state codes for the UI and uses the machine's state name to
 * decide when a failure is final. For an engine being stopped, it calls postStopEngine once
 * deregistration has ended. onRegOK serves both REGISTER and un-REGISTER 200s, which are told
 * apart by the machine already being NOT_REGISTERED.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

/**
 * The service's registration listener: shows the registration state (SipService.notifyCallState:
 * 0 unregistered, 1 connecting, 2 registered, 3 failed, 14 InfoReg registered, 16 no connection),
 * applies the forwarding and DnD state of a REGISTER 200, and lets a stopping engine stop once
 * its un-REGISTER is over.
 */
public final class RegistrationEventListener implements RegistrationListener {

	private final RegistrationStateMachine machine;

	public RegistrationEventListener(RegistrationStateMachine machine) {
		this.machine = machine;
	}

	@Override
	public void onStartReg() {
		SipService.notifyCallState(1, "");
	}

	@Override
	public void onRegOK(String cfwStatus, String dndStatus) {
		// This check works because the state has already handled the 200, so after an un-REGISTER
		// the machine reads NOT_REGISTERED.
		if (RegistrationStateMachine.STATE_NOT_REGISTERED.equals(machine.getStateName())) {
			// the 200 answered an un-REGISTER
			SipService.notifyCallState(0, "");
			stopEngineIfStopping();
			return;
		}
		SipService.notifyCallState(SipService.getInstance().isInfoReg() ? 14 : 2, "");
		// Each status is applied only when the 200 carried its header; without it, nothing here
		// changes forwarding or DnD.
		if (AppUtils.isNotEmpty(cfwStatus)) {
			SipUtil.handleForwardingStatus(cfwStatus);
		}
		if (AppUtils.isNotEmpty(dndStatus)) {
			SipUtil.handleDndStatus(dndStatus);
		}
	}

	@Override
	public void onRegError(int error) {
		onRegFailure();
	}

	@Override
	public void onRegUnauthorized() {
		onRegFailure();
	}

	@Override
	public void onRegTimeout() {
		onRegFailure();
	}

	/** Failed only once the state gave up (a first 401 or timeout is retried at once). */
	private void onRegFailure() {
		// Code 3 is shown only in REGISTRATION_FAILED or NOT_REGISTERED; in any other state,
		// nothing is posted here.
		String state = machine.getStateName();
		if (RegistrationStateMachine.STATE_REGISTRATION_FAILED.equals(state)
				|| RegistrationStateMachine.STATE_NOT_REGISTERED.equals(state)) {
			SipService.notifyCallState(3, "");
		}
		// an un-REGISTER still deregistering answers its challenge: the engine stops once it is over
		if (!RegistrationStateMachine.STATE_DEREGISTERING.equals(state)) {
			stopEngineIfStopping();
		}
	}

	@Override
	public void onRegExpire() {
	}

	@Override
	public void onConnected2Proxy() {
	}

	@Override
	public void onConnection2ProxyFailed() {
		// shown 4 s later by UiStateController (ConnectingState)
	}

	@Override
	public void onConnectionToServerLost() {
		SipService.notifyCallState(16, "");
	}

	private static void stopEngineIfStopping() {
		if (SipService.getContext() == null) {
			// destroyed while its un-REGISTER ran: nothing left to stop
			return;
		}
		SipService service = SipService.getInstance();
		// postStopEngine is called only while the service reports the engine as stopping, so
		// registration results during normal operation never stop it.
		if (service.isEngineStopping()) {
			service.postStopEngine();
		}
	}
}
