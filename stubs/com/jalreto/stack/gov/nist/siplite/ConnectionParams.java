package com.jalreto.stack.gov.nist.siplite;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * The bearer that sockets go over (Wi-Fi or mobile data), with the suffixes that name it in the
 * J2ME-style connection URLs of the media sockets.
 */
public final class ConnectionParams {

	private final boolean wlan;

	private ConnectionParams(boolean wlan) {
		this.wlan = wlan;
	}

	public static ConnectionParams forWlan() {
		return new ConnectionParams(true);
	}

	public static ConnectionParams forGprs() {
		return new ConnectionParams(false);
	}

	public boolean isWlan() {
		return wlan;
	}

	public boolean isGprs() {
		return !wlan;
	}

	/** Appended to "socket://host:port". */
	public String getSocketUrlSuffix() {
		return wlan ? ";interface=wifi" : ";interface=mobile";
	}

	/** Appended to "udp://host:port;localport/". */
	public String getDatagramUrlSuffix() {
		return wlan ? "interface=wifi" : "interface=mobile";
	}

	@Override
	public String toString() {
		return wlan ? "WLAN" : "GPRS";
	}
}
