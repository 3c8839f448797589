/*
 * Thread that starts RTP from the caller's SDP offer once an incoming call is answered.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;

/**
 * Started once an incoming call is answered: starts the media towards the address in the
 * caller's SDP offer.
 */
final class CallbackState extends Thread {

	private final SipStackHelper helper;

	private final String sdp;

	CallbackState(SipStackHelper helper, String sdp) {
		super("CallbackState");
		this.helper = helper;
		this.sdp = sdp;
	}

	@Override
	public void run() {
		try {
			// The offer text is passed as it stands; parsing it is up to SipStackHelper.
			helper.startRtpFromSdp(sdp);
		} catch (Exception e) {
			// Failures are only logged, and only with debugging on; the call stays answered
			// without media.
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "Error starting RTP for the answered call: " + e.toString());
			}
		}
	}
}
