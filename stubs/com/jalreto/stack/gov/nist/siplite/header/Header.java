package com.jalreto.stack.gov.nist.siplite.header;

import android.gov.nist.javax.sip.header.HeaderExt;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * One header of a message (a live view: changing it changes the message that holds it).
 */
public class Header {

	final android.javax.sip.header.Header header;

	Header(android.javax.sip.header.Header header) {
		this.header = header;
	}

	/** The value after "Name:", parameters included. */
	public String getValue() {
		return ((HeaderExt) header).getValue();
	}

	/** The JAIN-SIP header behind this one (adapter-internal). */
	public android.javax.sip.header.Header getJainHeader() {
		return header;
	}

	/** The whole header line, "Name: value". */
	@Override
	public String toString() {
		return header.toString().trim();
	}
}
