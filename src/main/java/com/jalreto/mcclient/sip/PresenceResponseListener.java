/*
 * Reads a SUBSCRIBE's final response. On a 2xx it has PresenceManager schedule the next
 * subscription from the Expires the server granted, passing on whether this was the first
 * subscription; provisional responses do nothing, and codes from 300 up are only logged.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;

import java.io.IOException;

/**
 * Listener of a presence SUBSCRIBE: a 2xx schedules the refresh at half the granted expiry.
 */
final class PresenceResponseListener implements SipClientConnectionListener {

	/** What the expiry of a SUBSCRIBE is asked to be (SipStackHelper sends Expires: 28800). */
	private static final int REQUESTED_EXPIRES = 28800;

	private final boolean startSubscription;

	/**
	 * @param startSubscription passed to PresenceManager.scheduleSubscribe: true for the first
	 *            subscription task, false for a refresh
	 */
	PresenceResponseListener(boolean startSubscription) {
		this.startSubscription = startSubscription;
	}

	@Override
	public void notifyResponse(SipClientConnection connection) {
		try {
			connection.receive(0);
		} catch (IOException e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "PresenceResponseListener: receive failed: " + e.toString());
			}
		}
		int statusCode = connection.getStatusCode();
		if (RequestBuilder.isSuccess(statusCode)) {
			// Any value from toInt that is not positive falls back to 28800. For example, Expires:
			// 3600 schedules from 3600, and Expires: 0 schedules from 28800.
			int expires = AppUtils.toInt(connection.getHeader("Expires"));
			PresenceManager.scheduleSubscribe(expires > 0 ? expires : REQUESTED_EXPIRES, startSubscription);
		} else if (statusCode >= 300 && DebugFlags.enabled) {
			AppUtils.getLogger().log(2, "SUBSCRIBE answered with " + statusCode);
		}
	}
}
