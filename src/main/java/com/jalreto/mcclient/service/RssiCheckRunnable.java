/*
 * Polls the Wi-Fi RSSI on the service's rssiHandler. While Wi-Fi is connected, it feeds each
 * reading to a WifiHandler, stores the resulting quality in NetworkMonitor, then re-posts itself
 * after rssiIntervalMs.
 */
package com.jalreto.mcclient.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.jalreto.mcclient.sip.NetworkMonitor;

/**
 * Reads the Wi-Fi signal strength and hands it to WifiHandler, which reports weak or strong Wi-Fi
 * to the service; runs again after the service's current interval.
 */
final class RssiCheckRunnable implements Runnable {
	private final SipService service;
	private WifiHandler wifiHandler;

	RssiCheckRunnable(SipService service) {
		this.service = service;
	}

	@Override
	public void run() {
		try {
			if (NetworkMonitor.isWifiConnected()) {
				WifiManager wifi = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				if (info != null) {
					// Created on the first Wi-Fi reading and reused afterwards, so the handler
					// keeps its state between polls.
					if (wifiHandler == null) {
						wifiHandler = new WifiHandler(service);
					}
					double rssi = info.getRssi();
					// updateAndCheckWeak runs before onRssiChanged, so the quality flag is set
					// from the same reading before any verdict is passed on.
					NetworkMonitor.setWifiQualityGood(!wifiHandler.updateAndCheckWeak(rssi));
					wifiHandler.onRssiChanged(rssi);
				}
			}
		} catch (Exception e) {
			Logger.logException("SipService", e);
		}
		// Kept outside the try, so a failed reading still schedules the next poll; the loop
		// repeats until it is removed from rssiHandler.
		service.rssiHandler.postDelayed(this, service.rssiIntervalMs);
	}
}
