/*
 * Keeps the last seen network type, Wi-Fi SSID and roaming flag so that each broadcast is compared
 * with the one before and only real changes are reported. Every broadcast first reads the active
 * network from ConnectivityManager, and the action then picks the path. A state request reports
 * the current values. A connectivity change reports a lost type, a new type, or both, and then
 * checks roaming. Any other action reports the Wi-Fi state, but only while Wi-Fi is the active
 * network.
 */
package com.jalreto.RadioManager.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.service.Logger;

/**
 * Turns the phone's network broadcasts (connectivity, Wi-Fi scans and networks, screen on, the
 * client's own network state request) into NetworkStateListener calls.
 */
final class NetworkManagerReceiver extends BroadcastReceiver {
	private static final String TAG = "NetworkManagerReceiver";

	private final NetworkStateListener listener;
	private final WifiManager wifiManager;
	private final ConnectivityManager connectivityManager;

	/**
	 * Set by connectivity broadcasts and state requests. It starts as NO_CONNECTION, so the first
	 * connected broadcast counts as a type change.
	 */
	private int lastType = NetworkManagerService.NO_CONNECTION;
	/**
	 * Null until Wi-Fi was seen active, so the first SSID is never reported as a network change.
	 */
	private String lastSsid = null;
	/**
	 * Null until the first connectivity broadcast, so the first roaming reading only sets the
	 * baseline and is not reported.
	 */
	private Boolean lastRoaming = null;

	NetworkManagerReceiver(NetworkStateListener listener, WifiManager wifiManager, ConnectivityManager connectivityManager) {
		this.listener = listener;
		this.wifiManager = wifiManager;
		this.connectivityManager = connectivityManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.debug(TAG, "network broadcast " + action);
		NetworkInfo active = connectivityManager.getActiveNetworkInfo();
		boolean connected = active != null && active.isConnected();
		int type = connected ? active.getType() : NetworkManagerService.NO_CONNECTION;
		int subType = connected ? active.getSubtype() : -1;

		if (NetworkManagerService.REQUEST_NETWORK_STATE_ACTION.equals(action)) {
			lastType = type;
			listener.onRequestNetworkStatus(getRssi(type), getSsid(type), type, subType);
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			if (!connected) {
				// A loss is reported when a network was known before or when the broadcast says no
				// network is left. With EXTRA_NO_CONNECTIVITY the lost type is NO_CONNECTION,
				// otherwise it is the type that was active; for example, lastType TYPE_WIFI
				// without the extra gives onConnectivityLost(TYPE_WIFI).
				if (lastType != NetworkManagerService.NO_CONNECTION || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					listener.onConnectivityLost(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
							? NetworkManagerService.NO_CONNECTION : lastType);
				}
			} else if (type != lastType) {
				// A direct switch between connected types, for example from Wi-Fi to mobile, is
				// reported as the loss of the old type followed by the new type.
				if (lastType != NetworkManagerService.NO_CONNECTION) {
					listener.onConnectivityLost(lastType);
				}
				listener.onNetworkTypeChanged(type, subType);
			}
			lastType = type;
			checkRoaming(context);
		} else {
			// Wi-Fi scan results, Wi-Fi networks changed, screen on
			if (type == ConnectivityManager.TYPE_WIFI) {
				String ssid = getSsid(type);
				if (lastSsid != null && ssid != null && !ssid.equals(lastSsid)) {
					listener.onWifiNetworkChanged(ssid);
				}
				listener.onWifiStateAvailable(getRssi(type), ssid, type, subType);
			}
		}
		// Runs after the branches so the Wi-Fi branch above compared against the previous
		// broadcast's SSID. lastSsid keeps its old value while Wi-Fi is not active.
		if (type == ConnectivityManager.TYPE_WIFI) {
			lastSsid = getSsid(type);
		}
	}

	private void checkRoaming(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		boolean roaming = tm != null && tm.isNetworkRoaming();
		if (lastRoaming != null && lastRoaming.booleanValue() != roaming) {
			listener.onRoamingStateChanged(roaming);
		}
		lastRoaming = Boolean.valueOf(roaming);
	}

	private int getRssi(int type) {
		WifiInfo info = type == ConnectivityManager.TYPE_WIFI && wifiManager != null ? wifiManager.getConnectionInfo() : null;
		// below the "no signal" limit when there is no Wi-Fi
		return info == null ? -200 : info.getRssi();
	}

	/**
	 * Null when the active type is not Wi-Fi or there is no WifiManager.
	 */
	private String getSsid(int type) {
		WifiInfo info = type == ConnectivityManager.TYPE_WIFI && wifiManager != null ? wifiManager.getConnectionInfo() : null;
		return info == null ? null : info.getSSID();
	}
}
