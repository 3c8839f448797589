package com.jalreto.stack.gov.nist.siplite;

import java.util.Properties;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * The properties every stack started after {@link #apply} is made with: JAIN-SIP's own names
 * ("javax.sip.*", "gov.nist.javax.sip.*") and the stack's: CONNECTION_LISTENER (a
 * {@link ConnectionListener}), SIP_START_PORT and SIP_PORT_RANGE_SIZE (ports to try when the
 * asked one is taken), TCP_SIP_OUTGOING_SOURCE_START_PORT and ..._PORT_RANGE_SIZE (local ports
 * of outgoing TCP/TLS connections), all under "gov.nist.javax.sip.".
 */
public class SipStackConfig extends Properties {

	private static SipStackConfig applied = new SipStackConfig();

	public static synchronized void apply(SipStackConfig config) {
		applied = config;
	}

	/** The configuration last applied (adapter-internal). */
	public static synchronized SipStackConfig getApplied() {
		return applied;
	}
}
