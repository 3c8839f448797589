/*
 * Thread started with an outgoing INVITE that prepares the call's RTP in the background. Any
 * failure is only logged, and only when debugging is on.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;

/**
 * Started with an outgoing INVITE: prepares the call's media (an RtpManager on the offered local
 * port, no peer yet) while the INVITE is on its way, so that the answer's SDP only has to point it
 * at the peer (CallManager, SipStackHelper.startRtpTraffic).
 */
final class CallMonitorThread extends Thread {

	private final SipStackHelper helper;

	CallMonitorThread(SipStackHelper helper) {
		super("CallMonitorThread");
		this.helper = helper;
	}

	@Override
	public void run() {
		try {
			// the offer was built with the same flag (SipStackHelper, outgoing INVITE)
			helper.startRtpPrepare(SipUtil.isRoaming());
		} catch (Exception e) {
			// There is no retry; the call goes on without prepared media.
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "Error preparing RTP for the outgoing call: " + e.toString());
			}
		}
	}
}
