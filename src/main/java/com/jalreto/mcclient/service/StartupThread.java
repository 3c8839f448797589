/*
 * Background thread that starts the SIP engine when settings are loaded and an automatic start
 * option is on.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.ClientSettings;

/**
 * Service start without the user interface (boot, widget, notification): with settings present
 * and automatic start on, the SIP engine is started (REGISTER).
 */
final class StartupThread extends Thread {
	private final SipService service;

	StartupThread(SipService service) {
		super("StartupThread");
		this.service = service;
	}

	@Override
	public void run() {
		// Either auto-start setting is enough; without loaded settings nothing happens, whatever
		// the options say.
		if (ClientSettings.settingsAvailable
				&& (ClientSettings.isAutoStart(service) || ClientSettings.isAastraAutoStart(service))) {
			Logger.log("SipService", "automatic start of the SIP engine");
			service.startEngine();
		}
	}
}
