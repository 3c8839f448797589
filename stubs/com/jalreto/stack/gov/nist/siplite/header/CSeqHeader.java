package com.jalreto.stack.gov.nist.siplite.header;

import android.javax.sip.InvalidArgumentException;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * A CSeq header.
 */
public final class CSeqHeader extends Header {

	CSeqHeader(android.javax.sip.header.CSeqHeader header) {
		super(header);
	}

	public void setSequenceNumber(int number) {
		try {
			((android.javax.sip.header.CSeqHeader) header).setSeqNumber(number);
		} catch (InvalidArgumentException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
