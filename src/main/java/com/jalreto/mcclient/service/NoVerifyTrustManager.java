package com.jalreto.mcclient.service;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every server certificate: used when MiscSettings/ssl_verify is off.
 */
final class NoVerifyTrustManager implements X509TrustManager {
	final TlsSocketFactory factory;
	final FmcHttpClient client;

	NoVerifyTrustManager(TlsSocketFactory factory, FmcHttpClient client) {
		this.factory = factory;
		this.client = client;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
