package com.jalreto.stack.api.javax.microedition.sip;

import com.jalreto.stack.gov.nist.siplite.TimeoutEvent;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * Told when a client connection's request got no final response (transaction timeout) or
 * could not be sent again after a challenge.
 */
public interface SipConnectionErrorListener {

	void notifyError(TimeoutEvent event);
}
