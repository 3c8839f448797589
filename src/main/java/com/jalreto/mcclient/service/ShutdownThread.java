package com.jalreto.mcclient.service;

import com.jalreto.mcclient.sip.RegistrationStateMachine;
import com.jalreto.mcclient.sip.SipStackHelper;

/**
 * The service is destroyed: un-REGISTER (waiting a little for it to go out) and stop the SIP
 * stack.
 */
final class ShutdownThread implements Runnable {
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
			service.unregisterSip();
			for (long waited = 0; SipService.isRegistered() && waited < UNREGISTER_WAIT_MS; waited += STEP_MS) {
				Thread.sleep(STEP_MS);
			}
		} catch (Exception e) {
			Logger.logException("SipService", e);
		}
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
		service.sipStackHelper = null;
		service.registrationStateMachine = null;
		SipService.engineStarted = false;
	}
}
