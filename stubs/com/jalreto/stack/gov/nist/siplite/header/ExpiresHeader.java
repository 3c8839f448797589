package com.jalreto.stack.gov.nist.siplite.header;

import android.javax.sip.InvalidArgumentException;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * An Expires header.
 */
public final class ExpiresHeader extends Header {

	ExpiresHeader(android.javax.sip.header.ExpiresHeader header) {
		super(header);
	}

	public int getExpires() {
		return ((android.javax.sip.header.ExpiresHeader) header).getExpires();
	}

	public void setExpires(int expires) {
		try {
			((android.javax.sip.header.ExpiresHeader) header).setExpires(expires);
		} catch (InvalidArgumentException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
