package com.jalreto.mcclient.events;

/**
 * Receives changes of the message store from {@link MessageService}.
 */
public interface MessageListener {

	/** The number of unread messages is now the given one. */
	void onUnreadChanged(int count);

	/** The conversation with the given peer (SIP URI) changed. */
	void onPeerChanged(String peerUri);
}
