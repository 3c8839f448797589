/*
 * Shows a non-cancelable dialog for entering registrar, port, username and password for a manual
 * setup, prefilled from the current ClientSettings values. The OK listener receives the four input
 * fields to read from. Both button listeners receive this runnable, through which they reach the
 * owning OtaDownloadHelper and the context.
 */
package com.jalreto.mcclient.gui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

final class ManualOtaUrlDialogRunnable implements Runnable {

    final OtaDownloadHelper owner;
	final Context context;

	ManualOtaUrlDialogRunnable(OtaDownloadHelper otaDownloadHelper, Context context) {
	    this.owner = otaDownloadHelper;
		this.context = context;
	}

	@Override
	public final void run() {
		// Get user input

        LayoutInflater factory = LayoutInflater.from(context);
        View textEntryView = factory.inflate(R.layout.ota_url_manual_settings, null);
        final EditText registrarInput = (EditText) textEntryView.findViewById(R.id.ota_url_manual_registrar);
        final EditText portInput = (EditText) textEntryView.findViewById(R.id.ota_url_manual_port);
        final EditText usernameInput = (EditText) textEntryView.findViewById(R.id.ota_url_manual_username);
        final EditText passwordInput = (EditText) textEntryView.findViewById(R.id.ota_url_manual_password);
        
    	// first check if we have values for any of these, and if so, prepopulate
       	String registrar = ClientSettings.getSipRegistrar();
    	// Only non-empty stored values are copied in; otherwise the field keeps what the layout
    	// defines.
    	if (AppUtils.isNotEmpty(registrar)) {
    		registrarInput.setText(registrar);
    	}
    	String sipPort = ClientSettings.getSipPort();
    	if (AppUtils.isNotEmpty(sipPort)) {
    		portInput.setText(sipPort);
    	}
       	String username = ClientSettings.getSipUsername();
    	if (AppUtils.isNotEmpty(username)) {
    		usernameInput.setText(username);
    	}
       	String password = ClientSettings.getSipPassword();
    	if (AppUtils.isNotEmpty(password)) {
    		passwordInput.setText(password);
    	}
       	
		// now bring up the dialog
		AlertDialog.Builder alertBuilder = AppUtils.createAlertBuilder(context);
		alertBuilder.setView(textEntryView);
		// The back key can't dismiss it, so the dialog closes only through the OK or Cancel
		// handlers.
		alertBuilder.setCancelable(false);

				alertBuilder.setPositiveButton(R.string.dialog_ok, new ManualOtaUrlOkListener(this, registrarInput, portInput, usernameInput, passwordInput));
				alertBuilder.setNegativeButton(R.string.dialog_cancel, new ManualOtaUrlCancelListener(this));

		// Any exception from creating or showing the dialog is logged under the OtaDownloadHelper
		// tag and not rethrown, so run returns normally.
		try {
		alertBuilder.create().show();
		} catch (Exception e) {
			AppUtils.logException("OtaDownloadHelper", e);
			}
		}
	}
