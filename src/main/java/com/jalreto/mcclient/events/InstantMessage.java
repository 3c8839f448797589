/*
 * Immutable value of one received instant message: the sender's URI and the text.
 */
package com.jalreto.mcclient.events;

import com.jalreto.mcclient.contacts.Contact;

/**
 * An instant message received over SIP (MESSAGE request).
 */
public final class InstantMessage {

	/**
	 * MessageService stores the message under this URI as the conversation key.
	 */
	private final String sender;

	private final String body;

	/**
	 * @param sender the sender's SIP URI (user@host), the conversation the message belongs to
	 * @param contact the contact found for the sender; the store keeps the URI
	 * @param body the text
	 */
	public InstantMessage(String sender, Contact contact, String body) {
		// Only the sender and body are kept; the contact argument is not stored.
		this.sender = sender;
		this.body = body;
	}

	public String getSender() {
		return sender;
	}

	public String getBody() {
		return body;
	}
}
