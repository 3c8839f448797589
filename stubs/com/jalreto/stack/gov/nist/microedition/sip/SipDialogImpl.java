package com.jalreto.stack.gov.nist.microedition.sip;

import android.javax.sip.Dialog;
import android.javax.sip.message.Request;

import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipDialog;

import java.io.IOException;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * The dialog of a client or server connection; its requests go through JAIN-SIP's dialog.
 */
final class SipDialogImpl implements SipDialog {

	private final SipConnectionNotifierImpl notifier;
	private final SipClientConnectionImpl client;
	private final SipServerConnectionImpl server;

	SipDialogImpl(SipConnectionNotifierImpl notifier, SipClientConnectionImpl client, SipServerConnectionImpl server) {
		this.notifier = notifier;
		this.client = client;
		this.server = server;
	}

	@Override
	public SipClientConnection getNewClientConnection(String method) throws IOException {
		if ("REINVITE".equals(method)) {
			method = Request.INVITE;
		}
		if (client != null && Request.BYE.equals(method)) {
			client.byeRequested();
		}
		Dialog dialog = client != null ? client.getJainDialog() : server.getJainDialog();
		if (dialog == null || dialog.getState() == null) {
			throw new IOException("dialog not established, no " + method);
		}
		try {
			return new SipClientConnectionImpl(notifier, dialog, dialog.createRequest(method));
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
