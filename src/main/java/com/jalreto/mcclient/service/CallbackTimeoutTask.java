/*
 * Timer task that posts message 12 with result Integer 2 when it fires, so the timeout is handled
 * on the handler's thread like any other callback result.
 */
package com.jalreto.mcclient.service;

import android.os.Message;

import java.util.TimerTask;

/**
 * The HTTPS callback request got no answer in time: reported as result 2 (timeout, message 12).
 */
final class CallbackTimeoutTask extends TimerTask {
	final SipServiceHandler handler;

	CallbackTimeoutTask(SipServiceHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage(12);
		msg.obj = Integer.valueOf(2);
		handler.sendMessage(msg);
	}
}
