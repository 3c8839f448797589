/*
 * Any final 2xx reports the DTMF as sent to SipService, and every other final code, including the
 * 408 that a timeout produces, reports it as failed.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.service.SipService;

/**
 * Listener of a DTMF (FreeDial) request: NOTIFY or INFO as the server takes it, or the method
 * given; tells SipService whether the digits arrived.
 */
public final class DtmfRequestBuilder extends RequestBuilder {

	public DtmfRequestBuilder() {
		super();
	}

	public DtmfRequestBuilder(String method) {
		super(method);
	}

	@Override
	public void onResponse(int statusCode) {
		super.onResponse(statusCode);
		if (isSuccess(statusCode)) {
			SipService.getInstance().onDtmfSent();
		} else {
			SipService.onDtmfSendFailed();
		}
	}
}
