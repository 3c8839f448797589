/*
 * Receives the disclaimer outcome from its accept and decline listeners.
 */
package com.jalreto.mcclient.gui;

public interface DisclaimerCallbacks {
	
	public abstract void onAccepted();
	public abstract void onDeclined();

}
