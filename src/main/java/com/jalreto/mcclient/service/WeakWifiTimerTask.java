/*
 * TimerTask that asks the service again to hand over to GSM if a call is still running over weak
 * Wi-Fi.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.sip.SipUtil;

import java.util.TimerTask;

/**
 * Ten seconds after weak Wi-Fi was seen in a VoIP call: when the call still runs over the weak
 * Wi-Fi (no handover happened), the handover to GSM is tried again.
 */
final class WeakWifiTimerTask extends TimerTask {
	private final SipService service;

	WeakWifiTimerTask(SipService service) {
		this.service = service;
	}

	@Override
	public void run() {
		// All three must hold: a call is running, no SIP-to-GSM handover is active, and the
		// computed signal is still below the configured weak threshold.
		if (SipUtil.isCallInProgress() && !SipService.isSip2GsmHandoverActive()
				&& WifiHandler.calculatedSignalStrength < ClientSettings.getWeakWifiThreshold()) {
			// Reports a strength of 0 to the service.
			service.handleWifiStrengthChange(0);
		}
	}
}
