/*
 * Runs the PBX request away from the handler. It posts message 36 with a new random id, the
 * request and the ECN flag, then blocks for up to ten seconds on the request. With the same flag
 * it then reports success or failure to the service.
 */
package com.jalreto.mcclient.service;

import android.os.Message;

import com.jalreto.mcclient.sip.CallthroughMessage;

import java.util.UUID;

/**
 * Call-through with a new PBX: the destination goes to the PBX over SIP first (service handler
 * message 36); on its answer the GSM call to the call-through (or ECN) number is placed, or, when
 * the PBX does not answer, the plain call-through with the number in the dial string.
 */
final class CallThroughViaNotifyThread extends Thread {
	static final long ANSWER_TIMEOUT_MS = 10000L;

	private final SipService service;
	private final String number;
	private final boolean ecn;

	CallThroughViaNotifyThread(SipService service, String number, boolean ecn) {
		super("CallThroughViaNotifyThread");
		this.service = service;
		this.number = number;
		this.ecn = ecn;
	}

	@Override
	public void run() {
		CallthroughMessage request = new CallthroughMessage(number);
		Message msg = service.serviceHandler.obtainMessage(36);
		// The handler for message 36 must unpack this array in this order: id, request, ecn flag.
		// Each attempt gets its own UUID.
		msg.obj = new Object[] { UUID.randomUUID().toString(), request, Boolean.valueOf(ecn) };
		service.serviceHandler.sendMessage(msg);
		// The thread blocks here. The chosen service callback runs on this worker thread, not on
		// the handler.
		if (request.waitForResult(ANSWER_TIMEOUT_MS)) {
			service.onCallThroughViaNotifySuccess(ecn);
		} else {
			service.onCallThroughViaNotifyFailed(ecn);
		}
	}
}
