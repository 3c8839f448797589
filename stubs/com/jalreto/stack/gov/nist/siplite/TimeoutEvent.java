package com.jalreto.stack.gov.nist.siplite;

import java.util.EventObject;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * Handed to a SipConnectionErrorListener; the source is the client connection.
 */
public final class TimeoutEvent extends EventObject {

	public TimeoutEvent(Object source) {
		super(source);
	}
}
