package com.jalreto.mcclient.gui;

import android.content.DialogInterface;

/**
 * Listener for decline button.
 */
final class DisclaimerDeclineListener
implements DialogInterface.OnClickListener {
	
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
	DisclaimerDeclineListener(DisclaimerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// Dismisses first, then reports the decline. Nothing is written to preferences, so the
		// disclaimer can show again.
		dialog.dismiss();
		this.dialog.callback.onDeclined();
	}
}
