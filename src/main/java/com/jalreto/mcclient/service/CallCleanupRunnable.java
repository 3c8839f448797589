/*
 * Resets the service after a call. Under listLock it finalizes the call and replaces the call
 * list. It then clears the static call flags and the per-call instance flags, stops the ringtone,
 * and restarts the RSSI check timer.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.calllog.CallInfo;

import java.util.ArrayList;

/**
 * After a call: hands the call to the call log (FinalizeCallRunnable) and resets the per-call
 * state of the service for the next call.
 */
final class CallCleanupRunnable implements Runnable {
	private final SipService service;

	CallCleanupRunnable(SipService service) {
		this.service = service;
	}

	@Override
	public void run() {
		synchronized (SipService.listLock) {
			// Runs before currentCall and activeCalls are reset. Holding listLock keeps other
			// holders of that lock from seeing the list half reset.
			service.finalizeCallDelayed();
			service.currentCall = null;
			// A new list rather than clear(), so code still holding the old list reference keeps
			// its contents.
			service.activeCalls = new ArrayList<CallInfo>(10);
		}
		SipService.callPending = false;
		SipService.callLocked = false;
		SipService.tonePending = false;
		SipService.muted = false;
		SipService.incomingNumber = "";
		SipService.incomingName = "";
		service.voicemailPending = false;
		service.incomingMode = false;
		service.manualHandover = false;
		ServiceInitializer.reset();
		RingtonePlayer.stop();
		service.restartRssiCheckTimer(SipService.RSSI_CHECK_INTERVAL_MS);
	}
}
