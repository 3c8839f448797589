/*
 * Worker started for a ringing alert. It polls the shared static GSM flag of SipService for up to
 * five seconds. If a GSM call is then active and no callback is in progress, it opens the
 * incoming-call screen with the stored incoming number and name and the diverting name it was
 * given.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.service.ui.InCallIntents;

/**
 * The PBX tells that a call for this user rings on the mobile (a ringing alert): once the GSM
 * call rings, the client's incoming-call screen shows the PBX's caller instead of the PBX number.
 */
final class AlertRingingThread extends Thread {
	private static final long WAIT_MS = 5000L;
	private static final long STEP_MS = 250L;

	private final SipService service;
	private final String divertingName;

	AlertRingingThread(SipService service, String divertingName) {
		super("AlertRingingThread");
		this.service = service;
		this.divertingName = divertingName;
	}

	@Override
	public void run() {
		try {
			// The NOTIFY may come before the GSM call rings.
			for (long waited = 0; !SipService.gsmCallActive && waited < WAIT_MS; waited += STEP_MS) {
				Thread.sleep(STEP_MS);
			}
		} catch (InterruptedException e) {
			return;
		}
		// Checked again because the loop may have ended by timeout with no GSM call active.
		if (SipService.gsmCallActive && !SipService.callbackActive) {
			Logger.log("SipService", "ringing alert: showing incoming call of " + SipService.incomingNumber);
			InCallIntents.startIncomingCall(SipService.incomingNumber, SipService.incomingName,
					InCallIntents.PHONE_TYPE_CODE_INCOMING_CALL, divertingName);
		}
	}
}
