/*
 * OK button of the admin PIN prompt: it compares the trimmed entry with AboutInfo's expected PIN
 * and either enters the settings access level or shows the wrong PIN toast.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;
import android.widget.EditText;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

/**
 * Checks the admin PIN of the day; the right PIN opens the hidden settings for a day.
 */
final class PinConfirmListener implements DialogInterface.OnClickListener {

	final AboutInfo aboutInfo;
	final EditText pinInput;

	PinConfirmListener(AboutInfo aboutInfo, EditText pinInput) {
		this.aboutInfo = aboutInfo;
		this.pinInput = pinInput;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Dismissed before the check, so a wrong PIN closes the prompt too and it must be opened
		// again.
		dialog.dismiss();
		if (AboutInfo.expectedPin().equals(pinInput.getText().toString().trim())) {
			Logger.info("AboutInfo", "admin pin accepted");
			SettingsAccess.enterAccessLevel(aboutInfo);
		} else {
			AppUtils.showToast(aboutInfo, R.string.redirect_server_wrong_pin);
		}
	}
}
