/*
 * Uses RequestBuilder's behaviour unchanged with no method name, so final responses and timeouts
 * are only logged.
 */
package com.jalreto.mcclient.sip;

/**
 * Listener of a request whose answer nobody waits for; the answer is only logged.
 */
final class DefaultResponseListener extends RequestBuilder {

	DefaultResponseListener() {
		super(null);
	}
}
