/*
 * Builds SIP requests whose method is always NOTIFY, by handing that name to RequestBuilder.
 */
package com.jalreto.mcclient.sip;

/**
 * Listener that makes SipStackHelper send its FreeDial request as a NOTIFY.
 */
final class SipOutgoingRequest extends RequestBuilder {

	SipOutgoingRequest() {
		super("NOTIFY");
	}
}
