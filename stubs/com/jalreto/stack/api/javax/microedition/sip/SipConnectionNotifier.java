package com.jalreto.stack.api.javax.microedition.sip;

import com.jalreto.stack.gov.nist.microedition.sip.SipStackConnector;

import java.io.IOException;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * JSR-180 style: the local SIP port; incoming requests are queued here and announced to the
 * listener.
 */
public interface SipConnectionNotifier {

	/** The oldest incoming request not yet taken; waits for one. */
	SipServerConnection acceptAndOpen() throws IOException;

	void setListener(SipServerConnectionListener listener);

	int getLocalPort() throws IOException;

	SipStackConnector getStackConnector();

	void close() throws IOException;
}
