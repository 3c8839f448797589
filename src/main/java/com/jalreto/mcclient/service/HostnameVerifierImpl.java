package com.jalreto.mcclient.service;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts any host name (old platforms, whose own check rejects valid controller certificates).
 */
final class HostnameVerifierImpl implements HostnameVerifier {
	final FmcHttpClient client;

	HostnameVerifierImpl(FmcHttpClient client) {
		this.client = client;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
