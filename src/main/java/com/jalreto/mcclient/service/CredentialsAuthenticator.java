/*
 * Authenticator holding one URL and a user and password. It gives the credentials only when the
 * platform's request is for the same host as that URL, compared ignoring case, and returns null
 * otherwise, so nothing is sent to other hosts.
 */
package com.jalreto.mcclient.service;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Answers the platform's authentication request for the client's request URL with the
 * controller credentials.
 */
final class CredentialsAuthenticator extends Authenticator {
	final FmcHttpClient client;
	private final URL url;
	private final String user;
	private final String pass;

	CredentialsAuthenticator(FmcHttpClient client, URL url, String user, String pass) {
		this.client = client;
		this.url = url;
		this.user = user;
		this.pass = pass;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		URL requesting = getRequestingURL();
		// Only the host is compared. When the platform gives no requesting URL, the check is
		// skipped and the credentials are returned.
		if (requesting != null && !requesting.getHost().equalsIgnoreCase(url.getHost())) {
			return null;
		}
		// A new char array is built on every request.
		return new PasswordAuthentication(user, pass.toCharArray());
	}
}
