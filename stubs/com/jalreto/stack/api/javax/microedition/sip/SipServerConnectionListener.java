package com.jalreto.stack.api.javax.microedition.sip;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * Told of each incoming request; take it with notifier.acceptAndOpen().
 */
public interface SipServerConnectionListener {

	void notifyRequest(SipConnectionNotifier notifier);
}
