/*
 * Shows the firmware-tampering alert dialog for the given context when run, and logs any failure
 * under the context's class name instead of propagating it.
 */
package com.jalreto.util;

import android.content.Context;

import com.jalreto.mcclient.gui.R;

/**
 *
 * The Runnable for displaying a dialog when
 * firmware tampering is detected
 *
 */
 final class TamperAlertTask implements Runnable {
	final Context context;
	
	final int messageResId;
	
	TamperAlertTask(Context context) {
		this.context = context;
		messageResId  = R.string.firmware_tampering_detected;
	}

	@Override
	public final void run() {
		try {
			AppUtils.showAlertDialog(context, messageResId);

		} 
		catch (Exception e) {
			AppUtils.logException(context.getClass().getName(),
						"alertDialog failed:", e);
		}
	}
}
