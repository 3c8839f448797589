package com.jalreto.stack.api.javax.microedition.sip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * JSR-180 style: one SIP request and its responses, either sent by the client
 * ({@link SipClientConnection}) or received from the peer ({@link SipServerConnection}).
 */
public interface SipConnection {

	/** The dialog this request belongs to or opens; it outlives {@link #close()}. */
	SipDialog getDialog();

	String getMethod();

	/**
	 * The value of the first header of that name (parameters included), or null: of the current
	 * response on a client connection that has received one, of the request otherwise.
	 */
	String getHeader(String name);

	/** Replaces every header of that name in the outgoing message. Content-Length is computed by the stack. */
	void setHeader(String name, String value) throws IOException;

	void addHeader(String name, String value) throws IOException;

	void removeHeader(String name) throws IOException;

	void send() throws IOException;

	/** The body of the received message, or null when it has none. */
	InputStream openContentInputStream() throws IOException;

	/** A body for the outgoing message; closing the stream sends the message. */
	OutputStream openContentOutputStream() throws IOException;

	void close() throws IOException;
}
