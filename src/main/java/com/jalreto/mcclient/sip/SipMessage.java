/*
 * Handles only final responses to a PUBLISH. A 412 also drops the entity tag, and only a listener
 * created with retry 0 schedules a republish, so the server losing the publication triggers at
 * most one automatic retry from here. The state passed in is reported back to PresenceManager on
 * both success and failure.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;

import java.io.IOException;

/**
 * Listener of the PUBLISH of the own presence state: a 2xx keeps the entity tag, confirms the
 * state to PresenceManager and schedules the refresh; an error reverts the state there.
 */
public final class SipMessage implements SipClientConnectionListener {

	/** What the expiry of a PUBLISH is asked to be (SipStackHelper sends Expires: 3600). */
	private static final int REQUESTED_EXPIRES = 3600;

	private final int state;

	private final int retry;

	/**
	 * @param state the published presence state (1 online ... 5 offline)
	 * @param retry how often this state was published again after the server had lost the
	 *            publication (412)
	 */
	public SipMessage(int state, int retry) {
		this.state = state;
		this.retry = retry;
	}

	@Override
	public void notifyResponse(SipClientConnection connection) {
		try {
			connection.receive(0);
		} catch (IOException e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "SipMessage: receive failed: " + e.toString());
			}
		}
		int statusCode = connection.getStatusCode();
		if (statusCode < 200) {
			return;
		}
		if (RequestBuilder.isSuccess(statusCode)) {
			SipService.getInstance().presenceSender.setEntityTag(connection.getHeader("SIP-ETag"));
			PresenceManager.onPublishResponseReceived(true, state);
			// A value from toInt that is not positive falls back to 3600; for example, Expires:
			// 1800 calls schedulePublish(1800).
			int expires = AppUtils.toInt(connection.getHeader("Expires"));
			PresenceManager.schedulePublish(expires > 0 ? expires : REQUESTED_EXPIRES);
		} else {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(2, "PUBLISH of state " + state + " answered with " + statusCode);
			}
			PresenceManager.onPublishResponseReceived(false, state);
			if (statusCode == 412) {
				// the server no longer knows the entity tag: the next PUBLISH goes without it
				SipService.getInstance().presenceSender.setEntityTag(null);
				// Example: the first PUBLISH gets a 412, so the tag is cleared and
				// schedulePublish(2) runs; with retry 1, a 412 clears the tag and schedules
				// nothing.
				if (retry == 0) {
					PresenceManager.schedulePublish(2);
				}
			}
		}
	}
}
