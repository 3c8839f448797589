/*
 * Runs the blocking SIM change request off the handler thread and posts a message with the outcome
 * code to the owner's handler.
 */
package com.jalreto.mcclient.service;

import android.os.Message;

/**
 * Sends the SIM change request and hands the outcome to SimTravellingHandler: 0 accepted,
 * 1 refused by the controller (obj: its message), 2 request failed.
 */
final class SimSearchRunnable implements Runnable {
	final SimTravelling owner;

	SimSearchRunnable(SimTravelling owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		DownloadResult result = SimTravelling.requestSimChange();
		Message msg = owner.handler.obtainMessage();
		if (result.isSuccess()) {
			msg.what = 0;
		} else if (result.getCode() == -2) {
			msg.what = 1;
			msg.obj = result.getContent();
		} else {
			msg.what = 2;
		}
		owner.handler.sendMessage(msg);
	}
}
