/*
 * Static state shared under the class lock, which RadioManager fills through the setters. Until
 * setNetworkType first runs, active is false, and the type and subtype getters ask
 * ConnectivityManager's active network instead; after that the stored values are returned. The
 * connected, available and 2G/3G queries are all built on getNetworkType and on is3g's
 * classification of TelephonyManager subtypes.
 */
package com.jalreto.mcclient.sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.jalreto.stack.gov.nist.microedition.sip.SipStackConnector;
import com.jalreto.util.AppUtils;

/**
 * The network state the client works with: the data connection in use (ConnectivityManager type
 * and, for mobile data, the TelephonyManager network type), Wi-Fi quality and roaming, as
 * RadioManager's NetworkEventHandler reports them. Until a first report the platform's active
 * network is taken.
 */
public final class NetworkMonitor {

	/** No data connection (= NetworkManagerService.NO_CONNECTION). */
	private static final int NO_CONNECTION = -1;

	/**
	 * Only setNetworkType writes this field, and that also sets active, so while active is false
	 * the value is still -1.
	 */
	private static int networkType = NO_CONNECTION;

	/**
	 * Setting the subtype does not set active, so before a type report the platform's subtype is
	 * still used on mobile data.
	 */
	private static int networkSubType = -1;

	/**
	 * Nothing here clears this flag; once it is set, the platform is no longer asked for the type.
	 */
	private static boolean active = false;

	/**
	 * Only counts while Wi-Fi is the connection in use; see isWifiStrongEnough and
	 * isWifiCongested.
	 */
	private static boolean wifiQualityGood = false;

	private static boolean roaming = false;

	private static String statusText = "";

	private NetworkMonitor() {
	}

	private static Context context() {
		return AppUtils.getContext();
	}

	/**
	 * NO_CONNECTION doubles as the selector for the active network: -1 asks getActiveNetworkInfo
	 * and any other type asks getNetworkInfo(type). The result is null without a context or a
	 * ConnectivityManager.
	 */
	private static NetworkInfo networkInfo(int type) {
		Context context = context();
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : (type == NO_CONNECTION ? cm.getActiveNetworkInfo() : cm.getNetworkInfo(type));
	}

	/** The type of the data connection in use (ConnectivityManager.TYPE_*), -1 when there is none. */
	public static synchronized int getNetworkType() {
		// Example: with no report yet and the phone on Wi-Fi, this returns TYPE_WIFI from the
		// platform; with nothing connected it falls through to -1.
		if (!active) {
			NetworkInfo info = networkInfo(NO_CONNECTION);
			if (info != null && info.isConnected()) {
				return info.getType();
			}
		}
		return networkType;
	}

	public static synchronized void setNetworkType(int type) {
		networkType = type;
		active = true;
	}

	/** The TelephonyManager network type of the mobile data connection, -1 when unknown. */
	public static synchronized int getNetworkSubType() {
		// With no report yet and on mobile data, the subtype comes from the platform's active
		// network; otherwise the stored value is returned, which is -1 until setNetworkSubType
		// runs.
		if (!active && getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
			return networkInfo(NO_CONNECTION).getSubtype();
		}
		return networkSubType;
	}

	public static synchronized void setNetworkSubType(int subType) {
		networkSubType = subType;
	}

	/** True once RadioManager has reported the network state. */
	public static synchronized boolean isActive() {
		return active;
	}

	/** A data connection is up. */
	public static boolean isConnected() {
		return getNetworkType() != NO_CONNECTION;
	}

	/** The data connection in use is Wi-Fi. */
	public static boolean isWifiConnected() {
		return getNetworkType() == ConnectivityManager.TYPE_WIFI;
	}

	/** RadioManager: Wi-Fi became the connection in use, or stopped being it. */
	public static synchronized void setWifiConnected(boolean connected) {
		// Losing Wi-Fi clears the type only when Wi-Fi is the stored type, so a Wi-Fi loss
		// reported while mobile is in use leaves mobile in place.
		if (connected) {
			setNetworkType(ConnectivityManager.TYPE_WIFI);
		} else if (networkType == ConnectivityManager.TYPE_WIFI) {
			setNetworkType(NO_CONNECTION);
		}
	}

	/** The data connection in use is mobile data. */
	public static boolean isMobileDataConnected() {
		return getNetworkType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** The data connection in use is mobile data of a 3G (or later) network. */
	public static boolean isUmtsConnected() {
		return isMobileDataConnected() && is3g(getNetworkSubType());
	}

	/** A Wi-Fi network is connected (whether or not it is the connection in use). */
	public static boolean isWifiAvailable() {
		NetworkInfo info = networkInfo(ConnectivityManager.TYPE_WIFI);
		// Example: with mobile data in use and a Wi-Fi network also connected, the platform lookup
		// returns true even though isWifiConnected is false.
		return (info != null && info.isConnected()) || isWifiConnected();
	}

	/** Mobile data is connected (whether or not it is the connection in use). */
	public static boolean isMobileAvailable() {
		NetworkInfo info = networkInfo(ConnectivityManager.TYPE_MOBILE);
		return (info != null && info.isConnected()) || isMobileDataConnected();
	}

	public static synchronized void setWifiQualityGood(boolean good) {
		wifiQualityGood = good;
	}

	/** On Wi-Fi whose signal is good enough for calls. */
	public static synchronized boolean isWifiStrongEnough() {
		return isWifiConnected() && wifiQualityGood;
	}

	/** On Wi-Fi whose signal is too weak for calls. */
	public static synchronized boolean isWifiCongested() {
		return isWifiConnected() && !wifiQualityGood;
	}

	/** The Wi-Fi signal level 1 (weakest) to 5, 0 when Wi-Fi is not connected. */
	public static int getWifiLevel() {
		if (!isWifiAvailable()) {
			return 0;
		}
		WifiManager wm = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// calculateSignalLevel with 5 levels yields 0 to 4, and +1 maps that to 1 to 5, so the
		// strongest bucket, 4, becomes 5. Without a WifiManager the result is 1.
		return wm == null ? 1 : WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), 5) + 1;
	}

	public static synchronized boolean isRoaming() {
		return roaming;
	}

	public static synchronized void setRoaming(boolean isRoaming) {
		roaming = isRoaming;
	}

	/** The cellular network is a 2G (GSM) one. */
	public static boolean isGsmNetwork() {
		int type = getCellularNetworkType();
		// UNKNOWN is excluded here, and is3g also returns false for it, so an unknown network
		// counts as neither GSM nor UMTS.
		return type != TelephonyManager.NETWORK_TYPE_UNKNOWN && !is3g(type);
	}

	/** The cellular network is a 3G (UMTS) or later one. */
	public static boolean isUmtsNetwork() {
		return is3g(getCellularNetworkType());
	}

	private static int getCellularNetworkType() {
		try {
			TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
			// If any RuntimeException comes from the lookup, the type falls back to the data
			// connection's subtype, with -1 mapped to NETWORK_TYPE_UNKNOWN.
			return tm.getNetworkType();
		} catch (RuntimeException e) {
			int subType = getNetworkSubType();
			return subType < 0 ? TelephonyManager.NETWORK_TYPE_UNKNOWN : subType;
		}
	}

	private static boolean is3g(int subType) {
		// Every subtype not listed, such as UMTS, HSPA or LTE, counts as 3G; -1 is
		// networkSubType's unknown value.
		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case -1:
			return false;
		default:
			return true;
		}
	}

	public static boolean isConnectionChangedFrom2Gto3G(int oldType, int oldSubType, int newType, int newSubType) {
		// Example: mobile EDGE to mobile UMTS gives true; Wi-Fi to mobile UMTS gives false,
		// because both sides must be mobile.
		return oldType == ConnectivityManager.TYPE_MOBILE && newType == ConnectivityManager.TYPE_MOBILE
				&& !is3g(oldSubType) && is3g(newSubType);
	}

	public static boolean isConnectionChangedFrom3Gto2G(int oldType, int oldSubType, int newType, int newSubType) {
		return oldType == ConnectivityManager.TYPE_MOBILE && newType == ConnectivityManager.TYPE_MOBILE
				&& is3g(oldSubType) && !is3g(newSubType);
	}

	/** The name of the mobile network type in use, e.g. "UMTS". */
	public static String getNetworkTypeName() {
		switch (getNetworkSubType()) {
		case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
		case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
		case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
		case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
		case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
		case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
		case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
		default: return "UNKNOWN";
		}
	}

	/** The connection in use for the log, e.g. "Wi-Fi", "mobile UMTS (roaming)" or "none". */
	public static String getConnectionDescription() {
		String text;
		if (isWifiConnected()) {
			text = "Wi-Fi";
		} else if (isMobileDataConnected()) {
			text = "mobile " + getNetworkTypeName();
		} else {
			text = "none";
		}
		// Roaming is appended whatever the connection, so "none (roaming)" can occur.
		return isRoaming() ? text + " (roaming)" : text;
	}

	/** RadioManager's last network state text (SSID, "RSSI" and "Processed Value" on Wi-Fi). */
	public static synchronized void setStatusText(String text) {
		statusText = text;
	}

	public static synchronized String getNetworkStateInfo() {
		return statusText;
	}

	/** The address the SIP stack listens on (Contact, Via and SDP name it). */
	public static String getLocalAddress() {
		return SipStackConnector.getLocalAddress();
	}
}
