package com.jalreto.stack.gov.nist.siplite.header;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * A Contact header.
 */
public final class ContactHeader extends Header {

	ContactHeader(android.javax.sip.header.ContactHeader header) {
		super(header);
	}
}
