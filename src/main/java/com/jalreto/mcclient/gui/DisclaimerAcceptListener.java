package com.jalreto.mcclient.gui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Listener for accept button.
 */
final class DisclaimerAcceptListener
implements DialogInterface.OnClickListener {
	
	/**
	 * Enclosing <tt>DisclaimerDialog</tt>.
	 */
	final DisclaimerDialog dialog;
	
	/**
	 * <tt>SharedPreferences</tt> instance the accepted state is committed to.
	 */
	final SharedPreferences	preferences;

	/**
	 * Constructor.
	 * 
	 * @param dialog the
	 * 		<tt>DisclaimerDialog</tt> instance we belong to
	 */
	DisclaimerAcceptListener(DisclaimerDialog dialog, SharedPreferences prefs) {
		this.dialog = dialog;
		this.preferences = prefs;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// commit() writes synchronously, so the accepted flag is stored before the dialog closes
		// and onAccepted runs.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(this.dialog.prefKey, true);
		editor.commit();
		dialog.dismiss();
		this.dialog.callback.onAccepted();
	}
}
