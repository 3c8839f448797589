/*
 * One connectivity broadcast can produce two calls, onConnectivityLost for the old type and then
 * onNetworkTypeChanged for the new one. All calls are made synchronously from the receiver's
 * onReceive.
 */
package com.jalreto.RadioManager.Service;

/**
 * What NetworkManagerReceiver reports of the phone's network broadcasts. Types are the
 * ConnectivityManager TYPE_* values or NetworkManagerService.NO_CONNECTION.
 */
interface NetworkStateListener {
	void onConnectivityLost(int networkType);

	void onNetworkTypeChanged(int newNetworkType, int newNetworkSubType);

	/**
	 * Called for every non-connectivity broadcast while on Wi-Fi. newRssi is -200 when no
	 * connection info exists.
	 */
	void onWifiStateAvailable(int newRssi, String newSsid, int networkType, int networkSubType);

	void onWifiNetworkChanged(String newSsid);

	void onRoamingStateChanged(boolean isRoaming);

	void onRequestNetworkStatus(int newRssi, String newSsid, int newNetworkType, int newNetworkSubType);
}
