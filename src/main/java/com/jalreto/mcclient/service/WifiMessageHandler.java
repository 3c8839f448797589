/*
 * Handler on the main looper that turns WifiHandler messages into weak-Wi-Fi or strong-Wi-Fi calls
 * on the service.
 */
package com.jalreto.mcclient.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * WifiHandler's verdicts, handed to the service on the main thread: 2 weak, 3 strong Wi-Fi.
 */
final class WifiMessageHandler extends Handler {
	final WifiHandler owner;

	WifiMessageHandler(WifiHandler owner) {
		// Bound to the main looper, so the service's callbacks run on the main thread whichever
		// thread sent the message.
		super(Looper.getMainLooper());
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			owner.service.onWeakWifiDetected();
			break;
		case 3:
			owner.service.onStrongWifiDetected();
			break;
		default:
			// Other codes go to the default Handler, which ignores them.
			super.handleMessage(msg);
		}
	}
}
