/*
 * Polling thread that checks every two seconds, while service.callScreenMonitoring is true,
 * whether CallCard is paused. If it is, the thread reopens the in-call screen for the stored
 * number and name with type 2. It stops at the first check after the flag turns false, or at once
 * on interrupt.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.gui.call.CallCard;
import com.jalreto.mcclient.service.ui.InCallIntents;

/**
 * During a GSM call the client places, the phone's own call screen comes up: this brings the
 * client's call screen back in front while the call lasts (the service interrupts it when the
 * GSM call is over).
 */
final class CallScreenMonitor extends Thread {
	private static final long CHECK_MS = 2000L;

	private final SipService service;
	private final String number;
	private final String name;

	CallScreenMonitor(SipService service, String number, String name) {
		super("CallScreenMonitor");
		this.service = service;
		this.number = number;
		this.name = name;
	}

	@Override
	public void run() {
		try {
			while (service.callScreenMonitoring) {
				Thread.sleep(CHECK_MS);
				// The flag is checked again after the sleep, so a call that ended during the
				// two-second wait does not bring the screen back.
				if (service.callScreenMonitoring && CallCard.paused) {
					Logger.debug("SipService", "call screen hidden during the GSM call, showing it again");
					InCallIntents.startInCall(number, name, 2);
				}
			}
		} catch (InterruptedException e) {
			// the GSM call is over
		}
	}
}
