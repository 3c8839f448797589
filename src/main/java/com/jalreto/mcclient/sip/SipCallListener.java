package com.jalreto.mcclient.sip;

/**
 * Told of the events of the VoIP call that CallController tracks (SipService implements it).
 */
public interface SipCallListener {

	/** The peer answered the outgoing call (200 OK). */
	void onCallAcceptedByPeer();

	/** The peer cancelled its incoming call before it was answered. */
	void onPeerCancelled();

	/** The peer ended the call (BYE). */
	void onPeerHungUp();

	/** The user ended the call in progress. */
	void onCallHungUp();

	/** The user declined the incoming call. */
	void onCallDeclined();

	/** The user cancelled the outgoing call before it was answered. */
	void onCallCancelled();

	/** The outgoing call could not be set up (rejected, failed or timed out). */
	void onPeerRejected();
}
