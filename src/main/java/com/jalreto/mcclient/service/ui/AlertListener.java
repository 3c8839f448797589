/*
 * Receives download result messages and a title for the shown output.
 */
package com.jalreto.mcclient.service.ui;

/**
 * Shows the results of downloads (configuration, features, LCR table) to the user.
 */
public interface AlertListener {

	/**
	 * Adds a message to what is shown.
	 */
	void showMessage(String message);

	void setTitle(int titleId);
}
