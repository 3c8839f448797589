/*
 * Enables the dialog's accept and decline buttons when the EULA reports, through the
 * EulaScrollListener callback, that its bottom was reached.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;
import android.widget.Button;

import com.jalreto.mcclient.service.Logger;

final class EulaBottomListener implements EulaScrollListener {
	
	/**
	 * Enclosing DisclaimerDialog
	 */
	final DisclaimerDialog dialog;

	/**
	 * Constructor.
	 * 
	 * @param dialog the
	 * 		<tt>DisclaimerDialog</tt> instance we belong to
	 */
	EulaBottomListener(DisclaimerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onBottomReached() {
		Logger.log("DisclaimerDialog", "EULA bottom reached.");
		// Any exception, such as a null button, is only printed, leaving both buttons as they
		// were.
		try {
			Button btnYes = this.dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			Button btnNo = this.dialog.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);			
			btnYes.setEnabled(true);
			btnNo.setEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
}
