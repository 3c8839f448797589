package com.jalreto.stack.api.net.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * A TLS socket connection as the stack's TLS transport uses it. Option codes: 0 no delay,
 * 1 linger, 2 keep-alive, 3 receive buffer, 4 send buffer, 5 read timeout.
 */
public interface SecureSocketInterface {

	DataOutputStream getDataOutputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	DataInputStream getDataInputStream() throws IOException;

	InputStream getInputStream() throws IOException;

	void close() throws IOException;

	int getSocketOption(byte option) throws SocketException;

	void setSocketOption(byte option, int value) throws SocketException;

	String getRemoteAddress();

	String getLocalAddress();

	int getPort();

	int getLocalPort();

	/** The connected, handshaken socket; JAIN-SIP's TLS channel reads and writes it. */
	SSLSocket getSocket();
}
