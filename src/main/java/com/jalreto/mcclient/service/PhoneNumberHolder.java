/*
 * Holds the number of a GSM call for the service handler, plus a call-through flag that only shows
 * in the text form.
 */
package com.jalreto.mcclient.service;

/**
 * The number of a GSM call the service handler is asked to place (messages 10, 24).
 */
final class PhoneNumberHolder {
	private final String number;
	private final boolean callThrough;

	PhoneNumberHolder(String number, boolean callThrough) {
		this.number = number;
		this.callThrough = callThrough;
	}

	String getNumber() {
		return number;
	}

	@Override
	public String toString() {
		// The text form is the bare number, or the number followed by " (call-through)" when the
		// flag is set.
		return number + (callThrough ? " (call-through)" : "");
	}
}
