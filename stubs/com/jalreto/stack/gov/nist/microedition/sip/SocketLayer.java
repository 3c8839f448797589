package com.jalreto.stack.gov.nist.microedition.sip;

import android.gov.nist.core.net.NetworkLayer;
import android.gov.nist.javax.sip.SipStackImpl;

import com.jalreto.stack.api.net.connection.SecureSocketInterface;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * The sockets JAIN-SIP's transports use: outgoing TCP from the configured source port range,
 * outgoing TLS through the client's SecureSocketInterface ("ssl://host:port").
 */
public final class SocketLayer implements NetworkLayer {

	/** The client's TLS connection class, constructed from an "ssl://host:port" URL. */
	private static final String SECURE_CONNECTION_CLASS = "com.jalreto.ssl.SecuredConnection";

	private static int sourceStartPort;
	private static int sourceRangeSize;
	private static int nextSource;

	static synchronized void configure(int startPort, int rangeSize) {
		sourceStartPort = startPort;
		sourceRangeSize = rangeSize;
	}

	@Override
	public void setSipStack(SipStackImpl sipStack) {
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
		return new ServerSocket(port, backlog, bindAddress);
	}

	@Override
	public SSLServerSocket createSSLServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
		return (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, bindAddress);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return new Socket(address, port);
	}

	/**
	 * The local address is used only to bind the sockets from the configured source port range;
	 * when that range is used up or set to 0, the fallback takes any free local port.
	 */
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress myAddress) throws IOException {
		int start, range;
		synchronized (SocketLayer.class) {
			start = sourceStartPort;
			range = sourceRangeSize;
		}
		for (int i = 0; i < range; i++) {
			int sourcePort;
			synchronized (SocketLayer.class) {
				sourcePort = start + nextSource++ % range;
			}
			Socket socket = new Socket();
			try {
				socket.bind(new InetSocketAddress(myAddress, sourcePort));
				socket.connect(new InetSocketAddress(address, port));
				return socket;
			} catch (BindException e) {
				// source port taken: try the next one
				socket.close();
			} catch (IOException e) {
				socket.close();
				throw e;
			}
		}
		return new Socket(address, port, myAddress, 0);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress myAddress, int myPort) throws IOException {
		return new Socket(address, port, myAddress, myPort);
	}

	@Override
	public SSLSocket createSSLSocket(InetAddress address, int port) throws IOException {
		try {
			SecureSocketInterface connection = (SecureSocketInterface) Class.forName(SECURE_CONNECTION_CLASS)
					.getConstructor(String.class).newInstance("ssl://" + address.getHostAddress() + ':' + port);
			return connection.getSocket();
		} catch (ReflectiveOperationException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
		}
	}

	@Override
	public SSLSocket createSSLSocket(InetAddress address, int port, InetAddress myAddress) throws IOException {
		return createSSLSocket(address, port);
	}

	@Override
	public DatagramSocket createDatagramSocket() throws SocketException {
		return new DatagramSocket();
	}

	@Override
	public DatagramSocket createDatagramSocket(int port, InetAddress bindAddress) throws SocketException {
		return new DatagramSocket(port, bindAddress);
	}
}
