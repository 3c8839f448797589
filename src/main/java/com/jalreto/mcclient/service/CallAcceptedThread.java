/*
 * Answers on a separate thread so the SIP stack call does not block the handler. It looks up the
 * service singleton and does nothing when there is no stack helper. Any exception is logged, not
 * thrown.
 */
package com.jalreto.mcclient.service;

/**
 * The user answers the incoming VoIP call: the SIP stack answers the INVITE (200 OK with our
 * media) off the handler thread.
 */
final class CallAcceptedThread extends Thread {
	final SipServiceHandler handler;

	CallAcceptedThread(SipServiceHandler handler) {
		super("CallAcceptedThread");
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			SipService service = SipService.getInstance();
			if (service.sipStackHelper != null) {
				service.sipStackHelper.startCall();
			}
		} catch (Exception e) {
			Logger.logException("SipService", e);
		}
	}
}
