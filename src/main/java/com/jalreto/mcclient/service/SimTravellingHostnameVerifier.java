package com.jalreto.mcclient.service;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts any host name for the SIM change request.
 */
final class SimTravellingHostnameVerifier implements HostnameVerifier {
	final SimTravelling owner;

	SimTravellingHostnameVerifier(SimTravelling owner) {
		this.owner = owner;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
