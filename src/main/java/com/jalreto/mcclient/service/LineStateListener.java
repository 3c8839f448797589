package com.jalreto.mcclient.service;

import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;

/**
 * Listener of the GSM line-state NOTIFY (SipStackHelper.queueGsmLineStatePublish): gives the
 * Expires the NOTIFY carries and receives its responses.
 */
public interface LineStateListener extends SipClientConnectionListener {

	int getExpires();
}
