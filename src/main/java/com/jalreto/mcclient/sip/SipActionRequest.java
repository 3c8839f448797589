/*
 * Uses RequestBuilder's NOTIFY-or-INFO choice and reports any final 2xx to SipService as sent, and
 * every other outcome, including a 408 timeout, as failed.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.service.SipService;

/**
 * Listener of the GSM to SIP handover request ("FDial:Dial WLAN"); tells SipService whether the
 * server took it.
 */
public final class SipActionRequest extends RequestBuilder {

	public SipActionRequest() {
		super();
	}

	@Override
	public void onResponse(int statusCode) {
		super.onResponse(statusCode);
		if (isSuccess(statusCode)) {
			SipService.getInstance().onHandoverGsm2SipSent();
		} else {
			SipService.onHandoverGsm2SipFailed();
		}
	}
}
