/*
 * Gets every response to an outgoing INVITE and the transaction timeout from the stack. It also
 * gets a weak-signal event and a send failure with its reason.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionErrorListener;

/**
 * Listener of the responses to an outgoing INVITE (CallManager): the stack hands it every
 * response and the transaction timeout; SipStackHelper reports an INVITE it could not send.
 */
public interface CallResponseListener extends SipClientConnectionListener, SipConnectionErrorListener {

	void onSignalTooWeak(int type);

	/** The INVITE could not be sent. */
	void onCallFailed(String reason);
}
