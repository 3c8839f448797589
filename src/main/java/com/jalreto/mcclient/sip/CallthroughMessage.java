/*
 * Stores the destination for a NOTIFY and keeps its final status code. A thread calling
 * waitForResult blocks on this object's monitor until onResponse stores a code or the timeout
 * passes, and gets true only for a 2xx.
 */
package com.jalreto.mcclient.sip;

/**
 * The call-through request sent by NOTIFY before the call-through GSM call: carries the number
 * the PBX is to connect, and lets the sending thread wait for the PBX's answer.
 */
public final class CallthroughMessage extends RequestBuilder {

	private final String destination;

	/**
	 * -1 means no final response has arrived yet; any code that onResponse stores ends the wait.
	 */
	private int statusCode = -1;

	public CallthroughMessage(String destination) {
		super("NOTIFY");
		this.destination = destination;
	}

	public String getDestination() {
		return destination;
	}

	@Override
	public synchronized void onResponse(int statusCode) {
		super.onResponse(statusCode);
		this.statusCode = statusCode;
		notifyAll();
	}

	/**
	 * Waits up to timeoutMs for the final response.
	 *
	 * @return true when the PBX answered 2xx
	 */
	public synchronized boolean waitForResult(long timeoutMs) {
		// The deadline is fixed up front and each wakeup waits only for the time left, so spurious
		// or repeated wakeups do not stretch the timeout.
		long end = System.currentTimeMillis() + timeoutMs;
		while (statusCode == -1) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				break;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				break;
			}
		}
		// A timeout or an interrupt leaves -1 here, and isSuccess reports that as false.
		return isSuccess(statusCode);
	}
}
