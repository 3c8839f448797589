/*
 * Reads each response to the HOLD re-INVITE. Only a 200 stops RTP and sends the ACK; other 2xx and
 * provisional responses are ignored, and codes from 400 up are only logged.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.service.SipService;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;

import java.io.IOException;

/**
 * Listener for the responses to a HOLD re-INVITE: a 200 stops the media and is acknowledged
 * (UnholdResponseListener starts it again).
 */
final class HoldResponseListener implements SipClientConnectionListener {

	@Override
	public void notifyResponse(SipClientConnection response) {
		try {
			// receive(0) takes the response into the connection before the status code is read; a
			// failure is only logged, and the code is read anyway.
			response.receive(0);
		} catch (IOException e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "Error in notifyResponse calling sipClientConnection.receive: " + e.toString());
			}
		}
		int statusCode = response.getStatusCode();
		if (statusCode == 200) {
			try {
				// A failure to stop RTP is logged but does not prevent the ACK, which the 200
				// always gets.
				SipService.getInstance().sipStackHelper.stopRtp();
			} catch (Exception e) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(4, "Error stopping RTP for HOLD: " + e.toString());
				}
			}
			SipUtil.sendAck(response);
		} else if (statusCode >= 400 && DebugFlags.enabled) {
			AppUtils.getLogger().log(3, "SIP hold returned NOT OK: " + statusCode);
		}
	}
}
