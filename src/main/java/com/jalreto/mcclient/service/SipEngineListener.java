/*
 * Callback the license check uses to report an expired license.
 */
package com.jalreto.mcclient.service;

/**
 * What LicenseManager tells the service.
 */
public interface SipEngineListener {
	void onLicenseExpired();
}
