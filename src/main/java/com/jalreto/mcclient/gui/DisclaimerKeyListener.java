package com.jalreto.mcclient.gui;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Listener for key events.
 * 
 * Consumes every key except HOME on the disclaimer page.
 */
final class DisclaimerKeyListener
implements DialogInterface.OnKeyListener {
	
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
	DisclaimerKeyListener(DisclaimerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		
		// true marks the key as handled. Blocking BACK and the rest keeps the dialog from being
		// skipped, while HOME passes through.
		return keyCode != KeyEvent.KEYCODE_HOME; // consume all keys but HOME
	}
}
