/*
 * Wraps a ConnectivityManager network type so callers can ask whether it is Wi-Fi or mobile.
 */
package com.jalreto.mcclient.service;

import android.net.ConnectivityManager;

/**
 * The bearer the SIP connection runs over.
 */
public final class Transport {
	/**
	 * Any other type answers false to both questions.
	 */
	private final int type;

	Transport(int type) {
		this.type = type;
	}

	public boolean isWifi() {
		return type == ConnectivityManager.TYPE_WIFI;
	}

	public boolean isMobile() {
		return type == ConnectivityManager.TYPE_MOBILE;
	}
}
