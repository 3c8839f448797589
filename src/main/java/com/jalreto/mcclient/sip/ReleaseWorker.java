/*
 * Runs helper.stopRtp on its own named thread. Any exception is caught and logged only when debug
 * logging is on, so a failed release is never reported to whoever started it.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;

/**
 * Releases the media of the call (stops RTP) off the caller's thread.
 */
final class ReleaseWorker extends Thread {

	private final SipStackHelper helper;

	ReleaseWorker(SipStackHelper helper) {
		super("ReleaseWorker");
		this.helper = helper;
	}

	@Override
	public void run() {
		try {
			helper.stopRtp();
		} catch (Exception e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "Error releasing RTP: " + e.toString());
			}
		}
	}
}
