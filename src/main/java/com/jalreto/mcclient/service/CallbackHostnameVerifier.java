package com.jalreto.mcclient.service;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts any host name for the callback request.
 */
final class CallbackHostnameVerifier implements HostnameVerifier {
	final HttpsCallback owner;

	CallbackHostnameVerifier(HttpsCallback owner) {
		this.owner = owner;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
