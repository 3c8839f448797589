/*
 * The base listener: notifyResponse reads the response, skips provisional ones and passes the
 * final code to onResponse, while notifyError maps a timeout to 408. That gives subclasses one
 * path for success, failure and timeout. Subclasses override onResponse, call super to keep the
 * log line and then test isSuccess; the method chosen at construction is fixed and read through
 * getMethod.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.service.SipService;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionErrorListener;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.siplite.TimeoutEvent;
import com.jalreto.util.AppUtils;

import java.io.IOException;

/**
 * Listener of an out-of-call request (NOTIFY, INFO, PUBLISH, MESSAGE). It names the method the
 * request goes out with where SipStackHelper lets the listener decide (NOTIFY or INFO), and hands
 * the final status code to {@link #onResponse(int)}; a timeout counts as 408.
 */
public class RequestBuilder implements SipClientConnectionListener, SipConnectionErrorListener {

	private final String method;

	/**
	 * The method the server takes FreeDial requests with: NOTIFY from server version 602 on,
	 * INFO before (as SipStackHelper.requestHandover chooses).
	 */
	public RequestBuilder() {
		this(isNotifySupported() ? "NOTIFY" : "INFO");
	}

	public RequestBuilder(String method) {
		this.method = method;
	}

	private static boolean isNotifySupported() {
		try {
			// NOTIFY is chosen only when the service's SipStackHelper exists and reports
			// isSessionReady; otherwise INFO is chosen, including when SipService.getInstance
			// throws IllegalStateException.
			SipStackHelper helper = SipService.getInstance().sipStackHelper;
			return helper != null && helper.isSessionReady();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public final String getMethod() {
		return method;
	}

	@Override
	public void notifyResponse(SipClientConnection connection) {
		try {
			connection.receive(0);
		} catch (IOException e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "RequestBuilder: receive failed: " + e.toString());
			}
		}
		int statusCode = connection.getStatusCode();
		// provisional responses only tell that the request arrived
		if (statusCode >= 200) {
			onResponse(statusCode);
		}
	}

	@Override
	public void notifyError(TimeoutEvent event) {
		onResponse(408);
	}

	/** The final status code of the request (408 when it could not be sent or timed out). */
	public void onResponse(int statusCode) {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(statusCode < 300 ? 0 : 2, method + " answered with " + statusCode);
		}
	}

	/**
	 * Example: 200 and 202 give true; 180, 408 and -1 give false.
	 */
	static boolean isSuccess(int statusCode) {
		return statusCode >= 200 && statusCode < 300;
	}
}
