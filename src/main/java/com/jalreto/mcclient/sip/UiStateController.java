/*
 * A timer task that checks the registration state machine when it runs. It reports call state 16
 * to SipService only if the machine is then in STATE_NOT_CONNECTED, and otherwise does nothing.
 * The state the connection failed in is kept only for the log line.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

import java.util.TimerTask;

/**
 * Scheduled 4 s after a failed connection to the proxy (ConnectingState): shows "no connection"
 * if the machine is still not connected then.
 */
final class UiStateController extends TimerTask {

	private final RegistrationState failedIn;

	private final RegistrationStateMachine machine;

	UiStateController(RegistrationState failedIn, RegistrationStateMachine machine) {
		this.failedIn = failedIn;
		this.machine = machine;
	}

	@Override
	public void run() {
		// The state is read at run time, not at construction, so a machine that reconnected in the
		// meantime produces no notice.
		if (RegistrationStateMachine.STATE_NOT_CONNECTED.equals(machine.getStateName())) {
			AppUtils.log("FmcUiStateController", "connection failed in state " + failedIn + ", still not connected",
					LogLevel.DEBUG);
			SipService.notifyCallState(16, "");
		}
	}
}
