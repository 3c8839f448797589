/*
 * Shuts the SIP side down when the service is destroyed. If registered, it stops presence, drops
 * the call-log cleaner and starts the un-REGISTER, then polls the state machine until it leaves
 * REGISTERED or DEREGISTERING or the wait runs out. It then shuts down the stack and the state
 * machine and clears the service's engine fields.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.sip.RegistrationStateMachine;
import com.jalreto.mcclient.sip.SipStackHelper;

/**
 * The service is destroyed: un-REGISTER (waiting a little for it to go out) and stop the SIP
 * stack.
 */
final class ShutdownThread implements Runnable {
	/**
	 * The wait is at most 2000 ms in 100 ms steps, so at most 20 sleeps.
	 */
	private static final long UNREGISTER_WAIT_MS = 2000L;
	private static final long STEP_MS = 100L;

	private final SipService service;

	ShutdownThread(SipService service) {
		this.service = service;
	}

	@Override
	public void run() {
		SipStackHelper stack = service.sipStackHelper;
		RegistrationStateMachine rsm = service.registrationStateMachine;
		try {
			// The service instance is cleared while this runs (unregisterSip would find no service):
			// the state machine decides, and tells when the un-REGISTER is answered.
			if (rsm != null && RegistrationStateMachine.STATE_REGISTERED.equals(rsm.getStateName())) {
				PresenceManager.stop();
				SipServiceCleaner.release();
				rsm.onStartUnreg();
			}
			// The state is re-read each step and the loop ends as soon as the un-REGISTER is
			// answered; if rsm is null, the loop does not run.
			for (long waited = 0; rsm != null && (RegistrationStateMachine.STATE_REGISTERED.equals(rsm.getStateName())
					|| RegistrationStateMachine.STATE_DEREGISTERING.equals(rsm.getStateName())) && waited < UNREGISTER_WAIT_MS; waited += STEP_MS) {
				Thread.sleep(STEP_MS);
			}
		} catch (Exception e) {
			Logger.logException("SipService", e);
		}
		// A separate try, so the stack is still shut down after an interrupted or failed wait.
		try {
			if (stack != null) {
				stack.shutDown(rsm);
			}
			if (rsm != null) {
				rsm.shutdown();
			}
		} catch (Exception e) {
			Logger.logException("SipService", e);
		}
		// Cleared even when shutdown threw, so the service never keeps a half-stopped engine.
		service.sipStackHelper = null;
		service.registrationStateMachine = null;
		service.engineStarted = false;
	}
}
