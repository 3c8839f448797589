/*
 * Single callback through which GSM call state codes reach their listener.
 */
package com.jalreto.mcclient.service;

/**
 * GSM call states from GsmCallStateListener: 6 ringing, 10 off hook, 8 idle.
 */
public interface CallStatusListener {
	void onGsmCallStateChanged(int state);
}
