package com.jalreto.stack.gov.nist.siplite.message;

import android.gov.nist.javax.sip.message.SIPResponse;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * Response helpers.
 */
public final class SipResponse {

	private SipResponse() {
	}

	/** The standard reason phrase of a status code, such as "Ringing" for 180. */
	public static String getReasonPhrase(int statusCode) {
		return SIPResponse.getReasonPhrase(statusCode);
	}
}
