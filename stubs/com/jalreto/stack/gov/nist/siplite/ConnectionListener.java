package com.jalreto.stack.gov.nist.siplite;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * Set as "gov.nist.javax.sip.CONNECTION_LISTENER" in the SipStackConfig; told when the
 * transport to a peer failed.
 */
public interface ConnectionListener {

	void connectionLost(String host, int port, String transport);
}
