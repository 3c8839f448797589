/*
 * Posted to the service handler when the peer answers an outgoing VoIP call. It updates the
 * service first, then sends state code 10 with empty text to every listener.
 */
package com.jalreto.mcclient.service;

/**
 * The peer accepted our VoIP call (runs on the service handler).
 */
final class CallAcceptedRunnable implements Runnable {
	private final SipService service;

	CallAcceptedRunnable(SipService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.handleCallAcceptedByPeer();
		SipService.notifyCallState(10, "");
	}
}
