package com.jalreto.stack.api.javax.microedition.sip;

import java.io.IOException;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * JSR-180 style: a dialog; makes in-dialog requests ("REINVITE" makes an INVITE).
 */
public interface SipDialog {

	SipClientConnection getNewClientConnection(String method) throws IOException;
}
