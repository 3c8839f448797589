package com.jalreto.stack.gov.nist.microedition.sip;

import com.jalreto.compat.javax.microedition.io.ConnectionNotFoundException;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.stack.gov.nist.siplite.SipStackConfig;

import java.io.IOException;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * Opens SIP connections (JSR-180's Connector.open for "sip:" URLs).
 */
public final class SipConnectionFactory {

	private SipConnectionFactory() {
	}

	/**
	 * Opens the local SIP port "sip:&lt;port&gt;;transport=&lt;UDP|TCP|TLS&gt;". Without a
	 * connector a new stack is started with the applied SipStackConfig; its connector is then
	 * the notifier's getStackConnector().
	 */
	public static SipConnectionNotifier open(String uri, ConnectionParams params, SipStackConnector connector)
			throws IOException {
		String rest = uri.substring(uri.indexOf(':') + 1);
		String transport = "UDP";
		int semicolon = rest.indexOf(';');
		if (semicolon >= 0) {
			String parameters = rest.substring(semicolon + 1);
			rest = rest.substring(0, semicolon);
			int t = parameters.toLowerCase().indexOf("transport=");
			if (t >= 0) {
				transport = parameters.substring(t + "transport=".length()).split(";")[0].toUpperCase();
			}
		}
		final int port;
		try {
			port = Integer.parseInt(rest.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("no port in " + uri);
		}
		if (connector == null) {
			connector = new SipStackConnector(new SipStack(SipStackConfig.getApplied()));
		}
		return connector.getSipStack().openNotifier(connector, port, transport);
	}

	/** A client connection to the SIP URI; initRequest then builds its request. */
	public static SipClientConnection openClientConnection(String uri, ConnectionParams params,
			SipStackConnector connector) throws IOException {
		if (connector == null || connector.getSipStack().isStopped()) {
			throw new ConnectionNotFoundException("no running SIP stack for " + uri);
		}
		return new SipClientConnectionImpl(uri);
	}
}
