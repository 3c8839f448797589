/*
 * OK handler of the SIM number dialog: it copies the typed text into the owner's phoneNumber, and
 * when the number passes the checks it closes the dialog, hides the keyboard and sends the number
 * to the service; otherwise it shows a hint toast.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;
import android.os.RemoteException;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

final class SimNumberClickListener implements DialogInterface.OnClickListener {
	final SimSwitchDialog owner;

	SimNumberClickListener(SimSwitchDialog dialog) {
		this.owner = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.owner.phoneNumber = this.owner.numberField.getText().toString();
		Logger.debug("SimSwitchDialog", "new phoneNumber is: " + this.owner.phoneNumber);
		// A leading plus is required on top of isValidNumber, so "0171..." is rejected even if
		// isValidNumber accepts it.
		if (AppUtils.isValidNumber(this.owner.phoneNumber) && this.owner.phoneNumber.startsWith("+")) {
			dialog.cancel();
			AppUtils.hideSoftKeyboard();

			try {
				this.owner.service.setSimNumber(this.owner.phoneNumber);
			} catch (final RemoteException e) {
				Logger.logException(e);
			}
		} else {
			AppUtils.showToast(this.owner.context, R.string.aastra_settings_simnumber_settings_label);
		}
	}
}
