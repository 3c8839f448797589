/*
 * When the stack reports a lost transport, this logs the host, port and transport, raises the
 * shared statusChanged flag and forwards onConnectionToServerLost to the service's state machine.
 * Without a machine, nothing is flagged or forwarded. The flag is volatile, so other threads can
 * read it without locking.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.service.SipService;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.siplite.ConnectionListener;
import com.jalreto.util.AppUtils;

/**
 * The SIP stack's connection listener (SipStackHelper.configureStack): a transport that broke
 * is the loss of the connection to the server for the registration state machine.
 */
final class RegistrationStatus implements ConnectionListener {

	/** Set whenever the registration state changed (registered, failed, retry scheduled). */
	static volatile boolean statusChanged = false;

	@Override
	public void connectionLost(String host, int port, String transport) {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(2, "connection to " + host + ":" + port + "/" + transport + " lost");
		}
		try {
			RegistrationStateMachine machine = SipService.getInstance().registrationStateMachine;
			if (machine != null) {
				statusChanged = true;
				machine.onConnectionToServerLost();
			}
		} catch (IllegalStateException e) {
			// An IllegalStateException from getting the service or handling the event is logged,
			// so the stack's callback returns normally.
			AppUtils.logException("FmcRegistrationStatus", e);
		}
	}
}
