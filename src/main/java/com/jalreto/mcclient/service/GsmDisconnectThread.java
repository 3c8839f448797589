/*
 * Sleeps RELEASE_MS, then restores VoIP audio through AudioHandler; an interrupt skips the
 * restore.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.media.AudioHandler;
import com.jalreto.mcclient.sip.SipUtil;

/**
 * After a GSM call: when a VoIP call is still up (the GSM call was a waiting call), its audio was
 * stopped for the GSM call and is set up again once the phone has released the audio.
 */
final class GsmDisconnectThread extends Thread {
	private static final long RELEASE_MS = 1000L;

	private final SipService service;

	GsmDisconnectThread(SipService service) {
		super("GsmDisconnectThread");
		this.service = service;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(RELEASE_MS);
		} catch (InterruptedException e) {
			return;
		}
		// Both checks run after the wait: a VoIP call must still be up or ringing, and no GSM call
		// may be active again.
		if (SipUtil.isCallActiveOrIncoming() && !service.isGsmCallActive()) {
			AudioHandler.getInstance(service).prepareVoipCall();
		}
	}
}
