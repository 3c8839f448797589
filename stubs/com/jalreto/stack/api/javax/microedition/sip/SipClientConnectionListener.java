package com.jalreto.stack.api.javax.microedition.sip;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * Told of each response to a client connection; call receive() to make it current.
 */
public interface SipClientConnectionListener {

	void notifyResponse(SipClientConnection connection);
}
