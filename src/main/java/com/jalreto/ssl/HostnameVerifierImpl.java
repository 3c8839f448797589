/*
 * A HostnameVerifier whose verify returns true for every host name and session. The owner passed
 * to the constructor is not kept, so any host check is left to the trust managers the owner
 * installs.
 */
package com.jalreto.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name for the connections of its owner: whether the server is trusted is
 * decided by the trust managers the owner sets up.
 */
public final class HostnameVerifierImpl implements HostnameVerifier {

	/**
	 * @param owner the connection that installs the verifier
	 */
	public HostnameVerifierImpl(Object owner) {
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
