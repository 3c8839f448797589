/*
 * Runs the blocking HttpsCallback.sendCallback with the service's callbackNumber, read when run
 * starts.
 */
package com.jalreto.mcclient.service;

/**
 * Sends the HTTPS callback request for the number of message 11 and reports the result
 * (0 success, 1 failure) to the service handler (message 12).
 */
final class HttpsCallbackRunnable implements Runnable {
	private final SipService service;

	HttpsCallbackRunnable(SipService service) {
		this.service = service;
	}

	@Override
	public void run() {
		int result = new HttpsCallback(service.callbackNumber).sendCallback();
		// An interrupt during the request discards the result, so httpsRequestDone is not called.
		if (!Thread.currentThread().isInterrupted()) {
			service.httpsRequestDone(result);
		}
	}
}
