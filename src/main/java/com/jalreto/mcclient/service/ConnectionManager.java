/*
 * Keeps a single volatile transport field for the current bearer. A connect method replaces it
 * only when the type differs and then tells the state machine. A release method clears it only
 * when the type matches. So repeated connects of the same bearer, and releases of a bearer not in
 * use, do nothing. The state machine is read from the service on every call and may be null; then
 * only the field changes.
 */
package com.jalreto.mcclient.service;

import android.net.ConnectivityManager;

import com.jalreto.mcclient.sip.RegistrationStateMachine;

/**
 * Moves the SIP registration between the bearers as the network monitor reports them: a bearer
 * that comes up or goes away is told to the registration state machine, which connects,
 * registers or drops the registration.
 */
public final class ConnectionManager {
	private static final String TAG = "ConnectionManager";

	private final SipService service;
	/** The bearer in use, null while there is none. */
	public volatile Transport transport = null;

	ConnectionManager(SipService service) {
		this.service = service;
	}

	public final void connectWifi() {
		// Example: Wi-Fi comes up while mobile is in use. The transport becomes Wi-Fi and
		// onWLANConnected fires; no onGPRSDisconnected is sent for the old bearer.
		if (transport == null || !transport.isWifi()) {
			transport = new Transport(ConnectivityManager.TYPE_WIFI);
			RegistrationStateMachine rsm = service.registrationStateMachine;
			Logger.info(TAG, "SIP over Wi-Fi");
			if (rsm != null) {
				rsm.onWLANConnected();
			}
		}
	}

	public final void connectMobile() {
		if (transport == null || !transport.isMobile()) {
			transport = new Transport(ConnectivityManager.TYPE_MOBILE);
			RegistrationStateMachine rsm = service.registrationStateMachine;
			Logger.info(TAG, "SIP over mobile data");
			if (rsm != null) {
				rsm.onGPRSConnected();
			}
		}
	}

	public final void releaseWifiConnection() {
		// A Wi-Fi loss while mobile is the current bearer leaves the transport and the state
		// machine alone.
		if (transport != null && transport.isWifi()) {
			transport = null;
			RegistrationStateMachine rsm = service.registrationStateMachine;
			if (rsm != null) {
				rsm.onWLANDisconnected();
			}
		}
	}

	public final void releaseMobileConnection() {
		if (transport != null && transport.isMobile()) {
			transport = null;
			RegistrationStateMachine rsm = service.registrationStateMachine;
			if (rsm != null) {
				rsm.onGPRSDisconnected();
			}
		}
	}

	/** The bearer changed its properties (e.g. 2G to 3G): register again. */
	public final void reRegister() {
		// Signals a registration expiry, which makes the machine register again; the transport is
		// not touched.
		RegistrationStateMachine rsm = service.registrationStateMachine;
		if (rsm != null) {
			rsm.onRegExpire();
		}
	}
}
