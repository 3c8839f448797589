package com.jalreto.mcclient.gui;

/**
 * Notified once the SIP service has been bound.
 */
public interface ServiceReadyListener {
	/**
	 * Called on each connection, including reconnects, only while the listener is still set.
	 */
	void onServiceBound();
}
