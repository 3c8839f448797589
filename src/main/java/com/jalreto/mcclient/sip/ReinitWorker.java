/*
 * Runs helper.restartRtp on its own named thread. Any exception is caught and logged only when
 * debug logging is on, so a failed restart ends the thread quietly and whoever started it is not
 * told.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;

/**
 * Starts the media of the call again (restarts RTP) off the caller's thread.
 */
final class ReinitWorker extends Thread {

	private final SipStackHelper helper;

	ReinitWorker(SipStackHelper helper) {
		super("ReinitWorker");
		this.helper = helper;
	}

	@Override
	public void run() {
		try {
			helper.restartRtp();
		} catch (Exception e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "Error restarting RTP: " + e.toString());
			}
		}
	}
}
