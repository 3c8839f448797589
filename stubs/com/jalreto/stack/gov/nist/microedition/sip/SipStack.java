package com.jalreto.stack.gov.nist.microedition.sip;

import android.gov.nist.javax.sip.SipStackExt;
import android.gov.nist.javax.sip.clientauthutils.AccountManager;
import android.gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import android.gov.nist.javax.sip.clientauthutils.UserCredentials;
import android.javax.sip.ClientTransaction;
import android.javax.sip.ListeningPoint;
import android.javax.sip.SipFactory;
import android.javax.sip.SipProvider;
import android.javax.sip.address.AddressFactory;
import android.javax.sip.header.HeaderFactory;
import android.javax.sip.message.MessageFactory;

import com.jalreto.stack.gov.nist.siplite.ConnectionListener;
import com.jalreto.stack.gov.nist.siplite.SipStackConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * One running JAIN-SIP stack, made from a SipStackConfig, with its factories and its digest
 * helper.
 */
public final class SipStack {

	private static final String PREFIX = "gov.nist.javax.sip.";

	private static int stackCount;

	final android.javax.sip.SipStack jainStack;
	final MessageFactory messageFactory;
	final HeaderFactory headerFactory;
	final AddressFactory addressFactory;
	final AuthenticationHelper authenticationHelper;
	final ConnectionListener connectionListener;
	private final int startPort;
	private final int portRangeSize;
	private volatile boolean stopped;

	SipStack(SipStackConfig config) throws IOException {
		Properties properties = new Properties();
		for (Map.Entry<Object, Object> entry : config.entrySet()) {
			String key = String.valueOf(entry.getKey());
			if (entry.getValue() instanceof String
					&& (key.startsWith("javax.sip.") || key.startsWith("gov.nist."))) {
				String value = (String) entry.getValue();
				if (key.endsWith("_LOG") && !new File(value).isAbsolute()) {
					// trace files named relative to no directory go to the temporary one
					value = new File(System.getProperty("java.io.tmpdir"), value).getPath();
				}
				// this JAIN-SIP build reads its properties under "android."
				properties.setProperty("android." + key, value);
			}
		}
		synchronized (SipStack.class) {
			stackCount++;
			// the factory hands out one stack per name, also a stopped one
			properties.setProperty("android.javax.sip.STACK_NAME",
					config.getProperty("javax.sip.STACK_NAME", "gov.nist") + '-' + stackCount);
		}
		properties.setProperty("android.gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
		if (!properties.containsKey("android.gov.nist.javax.sip.TLS_CLIENT_AUTH_TYPE")) {
			// a PBX that connects to the client over TLS shows no client certificate
			properties.setProperty("android.gov.nist.javax.sip.TLS_CLIENT_AUTH_TYPE", "Disabled");
		}
		properties.setProperty("android.gov.nist.javax.sip.NETWORK_LAYER", SocketLayer.class.getName());
		connectionListener = (ConnectionListener) config.get(PREFIX + "CONNECTION_LISTENER");
		startPort = intValue(config.get(PREFIX + "SIP_START_PORT"));
		portRangeSize = intValue(config.get(PREFIX + "SIP_PORT_RANGE_SIZE"));
		SocketLayer.configure(intValue(config.get(PREFIX + "TCP_SIP_OUTGOING_SOURCE_START_PORT")),
				intValue(config.get(PREFIX + "TCP_SIP_OUTGOING_SOURCE_PORT_RANGE_SIZE")));
		try {
			SipFactory factory = SipFactory.getInstance();
			factory.setPathName("android.gov.nist");
			jainStack = factory.createSipStack(properties);
			messageFactory = factory.createMessageFactory();
			headerFactory = factory.createHeaderFactory();
			addressFactory = factory.createAddressFactory();
		} catch (Exception e) {
			throw new IOException("can not start the SIP stack: " + e.getMessage(), e);
		}
		authenticationHelper = ((SipStackExt) jainStack).getAuthenticationHelper(new AccountManager() {
			@Override
			public UserCredentials getCredentials(ClientTransaction challenged, String realm) {
				return ((SipClientConnectionImpl) challenged.getApplicationData()).getCredentials();
			}
		}, headerFactory);
	}

	private static int intValue(Object value) {
		return value instanceof Number ? ((Number) value).intValue()
				: value instanceof String ? Integer.parseInt((String) value) : 0;
	}

	/** Listens on the port (or, when it is taken, on the next free one of the configured range). */
	SipConnectionNotifierImpl openNotifier(SipStackConnector connector, int port, String transport)
			throws IOException {
		String address = SipStackConnector.getLocalAddress();
		Exception failure = null;
		for (int i = 0; i <= portRangeSize; i++) {
			int tryPort = i == 0 ? port : startPort + Math.floorMod(port - startPort + i, portRangeSize);
			try {
				ListeningPoint point = jainStack.createListeningPoint(address, tryPort, transport);
				SipProvider provider = jainStack.createSipProvider(point);
				jainStack.start();
				return new SipConnectionNotifierImpl(this, connector, provider, point);
			} catch (Exception e) {
				failure = e;
			}
		}
		throw new IOException("can not listen on " + address + ':' + port + '/' + transport, failure);
	}

	boolean isStopped() {
		return stopped;
	}

	public void stopStack() {
		stopped = true;
		try {
			jainStack.stop();
		} catch (NullPointerException e) {
			// JAIN-SIP's UDP listener makes its channel list only when its thread first runs: a
			// stack stopped right after its start fails there, that listener already closed and
			// dropped; stopping again stops the rest
			jainStack.stop();
		}
	}
}
