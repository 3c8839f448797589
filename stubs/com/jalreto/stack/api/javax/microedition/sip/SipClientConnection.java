package com.jalreto.stack.api.javax.microedition.sip;

import com.jalreto.stack.gov.nist.siplite.header.Header;
import com.jalreto.stack.gov.nist.siplite.message.SipRequest;

import java.io.IOException;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * JSR-180 style: an outgoing request. Every response is handed to the listener; a 401 or 407
 * is handed on too, and the request is then sent once more with the credentials.
 */
public interface SipClientConnection extends SipConnection {

	/** Builds a new out-of-dialog request to this connection's URI, sent through the notifier's transport. */
	void initRequest(String method, SipConnectionNotifier notifier) throws IOException;

	void setListener(SipClientConnectionListener listener);

	void setErrorListener(SipConnectionErrorListener listener);

	void setCredentials(String username, String password, String realm);

	void setRequestURI(String uri) throws IOException;

	/** Same as {@link #setHeader(String, String)}. */
	void replaceHeader(String name, String value) throws IOException;

	/** The tag of the From header the request was built with. */
	String getFromHeader();

	/** Makes the newest response current; waits up to timeout ms (0: no wait). */
	boolean receive(long timeout) throws IOException;

	int getStatusCode();

	String getReasonPhrase();

	/** The first header of that name of the current response, or null. */
	Header getResponseHeader(String name);

	/** Prepares the ACK for the current 2xx response of an INVITE; {@link #send()} sends it. */
	void initAck() throws IOException;

	/** True when the dialog of this INVITE was ended (BYE asked for) before its final response. */
	boolean isCancelled();

	/** A copy of the request as last sent (with its credentials). */
	SipRequest getRequest();
}
