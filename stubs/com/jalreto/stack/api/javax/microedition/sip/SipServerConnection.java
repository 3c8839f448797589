package com.jalreto.stack.api.javax.microedition.sip;

import java.io.IOException;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * JSR-180 style: a request received from the peer and the responses sent to it. initResponse
 * may be called several times (100, 180, then a final one). Answering a CANCEL with 2xx
 * makes the stack answer the cancelled INVITE with 487.
 */
public interface SipServerConnection extends SipConnection {

	/** Starts a new response with that status code; headers and body then apply to it. */
	void initResponse(int code) throws IOException;

	/** The whole value of the first header of that name, parameters included. */
	String getHeaderLine(String name);

	int getCSeqNumber();
}
