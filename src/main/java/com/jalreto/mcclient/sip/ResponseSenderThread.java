/*
 * Captures the packet time, TCP-tunnelling flag, peer address, port and media direction at
 * construction, then passes them to SipStackHelper.startRtp in one call when started. Any
 * exception, including one from a missing service or helper, is only logged.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.service.SipService;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;

/**
 * Moves the call's media to the SDP parameters a re-INVITE or its ACK carried (started by
 * SipUtil.startWorker), so the SIP listener thread does not wait for RTP to restart.
 */
final class ResponseSenderThread extends Thread {

	private final int ptime;

	private final boolean tcpTunneling;

	private final String peerIp;

	private final int peerPort;

	private final String direction;

	ResponseSenderThread(int ptime, boolean tcpTunneling, String peerIp, int peerPort, String direction) {
		super("ResponseSenderThread");
		this.ptime = ptime;
		this.tcpTunneling = tcpTunneling;
		this.peerIp = peerIp;
		this.peerPort = peerPort;
		this.direction = direction;
	}

	@Override
	public void run() {
		try {
			// startRtp takes the values in a different order from the constructor: direction
			// first, and ptime and tunnelling last.
			SipService.getInstance().sipStackHelper.startRtp(direction, peerIp, peerPort, ptime, tcpTunneling);
		} catch (Exception e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "Error restarting RTP with the new SDP: " + e.toString());
			}
		}
	}
}
