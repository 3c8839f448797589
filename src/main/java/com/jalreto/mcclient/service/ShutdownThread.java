package com.jalreto.mcclient.service;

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
		try {
			service.unregisterSip();
			for (long waited = 0; SipService.isRegistered() && waited < UNREGISTER_WAIT_MS; waited += STEP_MS) {
				Thread.sleep(STEP_MS);
			}
		} catch (Exception e) {
			Logger.logException("SipService", e);
		} finally {
			if (service.sipStackHelper != null) {
				service.sipStackHelper.shutDown(service.registrationStateMachine);
			}
			if (service.registrationStateMachine != null) {
				service.registrationStateMachine.shutdown();
			}
			service.sipStackHelper = null;
			service.registrationStateMachine = null;
			SipService.engineStarted = false;
		}
	}
}
