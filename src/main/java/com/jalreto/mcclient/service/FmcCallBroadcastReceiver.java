/*
 * getNumber pulls the number from the intent's URI. handleIntent calls it at once.
 * handleStartupIntent parks it in pendingNumber until register, run when the service is created,
 * places the call. Only one number waits, and a later link replaces it.
 */
package com.jalreto.mcclient.service;

import android.content.Intent;
import android.net.Uri;

/**
 * A tel: or sip: link the user opened with the client (MCClient's VIEW intent): the client calls
 * the number. When the service is not there yet, the call is placed as soon as it is created.
 */
public final class FmcCallBroadcastReceiver {
	private static String pendingNumber = null;

	private FmcCallBroadcastReceiver() {
	}

	/** The number of a tel:/sip: intent, or null. */
	static String getNumber(Intent intent) {
		Uri data = intent == null ? null : intent.getData();
		if (data == null || data.getSchemeSpecificPart() == null) {
			return null;
		}
		String number = data.getSchemeSpecificPart();
		// For sip: the host part is cut, e.g. sip:1234@pbx gives 1234; a tel: number, or a sip
		// part starting with '@', is kept whole.
		if ("sip".equalsIgnoreCase(data.getScheme()) && number.indexOf('@') > 0) {
			number = number.substring(0, number.indexOf('@'));
		}
		return number;
	}

	public static void handleIntent(Intent intent) {
		String number = getNumber(intent);
		if (number != null) {
			Logger.log("FmcCallBroadcastReceiver", "call from link: " + number);
			SipService.getInstance().makeCall(number);
		}
	}

	/** The app is starting: the call waits for the service. */
	public static synchronized void handleStartupIntent(Intent intent) {
		// Shares the class lock with register, so pendingNumber is set and taken under one lock.
		String number = getNumber(intent);
		if (number != null) {
			if (SipService.getContext() != null) {
				SipService.getInstance().makeCall(number);
			} else {
				pendingNumber = number;
			}
		}
	}

	/** The service is created: places the call a link asked for while it was starting. */
	static synchronized void register() {
		if (pendingNumber != null) {
			String number = pendingNumber;
			// Cleared before calling, so the number is never dialled twice.
			pendingNumber = null;
			SipService.getInstance().makeCall(number);
		}
	}
}
