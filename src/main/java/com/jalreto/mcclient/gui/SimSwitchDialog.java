/*
 * Builds and shows the two SIM switch dialogs: a confirmation whose OK starts a switch by dialling
 * the configured switch number, and, only while SIM switch is active, an input dialog asking for
 * the SIM's number. The input dialog's buttons use listener objects created once per instance, and
 * those listeners reach back into the package-visible context, service, numberField, phoneNumber
 * and cancelListener. numberField is set by showDialog before the dialog is shown, so it is in
 * place before any button can be clicked.
 */
package com.jalreto.mcclient.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.ISipService;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

/**
 * SIM Switch dialog:<br>
 * Displays the <i>sim switch</i> choice and asks for the target number.
 * Passes the entered target number to the SIP service.
 */
public final class SimSwitchDialog {

	private static final String logTag = "SIMSwitchDialog";
	final Context context;
	private AlertDialog dialog;
	/**
	 * Overwritten on every OK click with the field's text, whether it passes the checks or not.
	 */
	String phoneNumber = "";
	EditText numberField;
	private final DialogInterface.OnClickListener okListener = new SimNumberClickListener(this);
	private final DialogInterface.OnClickListener laterListener = new LaterClickListener(this);
	/**
	 * Package-visible so BackKeyListener can treat BACK and HOME like this cancel button.
	 */
	final DialogInterface.OnClickListener cancelListener = new DontAskClickListener(this);
	private final DialogInterface.OnKeyListener keyListener = new BackKeyListener(this);
	final ISipService service;

	public SimSwitchDialog(Context context, ISipService service) {
		this.context = context;
		this.service = service;
	}


    /**
     * Create and show dialog to confirm SIM-Switch.
     */
    public final void showSimSwitchViaGsmDialog() {
        Logger.debug(logTag, "showSIMSwitchViaGSMDialog()");

        // A plain builder is used here, not AppUtils.createAlertBuilder as in showDialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.sim_switched_title);
        builder.setMessage(R.string.sim_switch_alert_not_registered);
        builder.setPositiveButton(R.string.dialog_ok, new ConfirmSwitchClickListener(this));
        builder.setCancelable(true).setNegativeButton(R.string.dialog_cancel, new CancelClickListener(this));
        // A local variable, so this.dialog keeps only the input dialog.
        final AlertDialog dialog = builder.create();
        // An owner activity is set only when the context is an Activity.
        if (this.context instanceof Activity) {
        	dialog.setOwnerActivity((Activity) this.context);
        }
        dialog.show();
    }

	/**
	 * show Dialog to get SIM-Number and start SIM-Switch.
	 * Dialog is only shown if SIM-Switch is active.
	 */
	public final void showSimSwitchedDialog() {
		if (ClientSettings.isSimSwitchActive()) {
			Logger.debug(logTag, "simSwitched()");
			final View viewSimDialog = LayoutInflater.from(this.context).inflate(R.layout.sim_switched_dialog, null);
			this.showDialog(viewSimDialog);
		}
	}

	private void showDialog(View layout) {
		Logger.debug(logTag, "showDialog()");
		final AlertDialog.Builder builder = AppUtils.createAlertBuilder(this.context);
		builder.setView(layout);
		builder.setTitle(R.string.sim_switched_choice);
		// The inflated layout must contain number_field as an EditText, or the cast or the next
		// line throws.
		this.numberField = (EditText) layout.findViewById(R.id.number_field);
		this.numberField.setText(AppUtils.getStoredNumber());
		this.numberField.setInputType(InputType.TYPE_CLASS_PHONE);
		builder.setPositiveButton(android.R.string.ok, this.okListener);
		builder.setNeutralButton(R.string.sim_switched_button_later, this.laterListener);
		builder.setNegativeButton(android.R.string.cancel, this.cancelListener);
		builder.setOnKeyListener(this.keyListener);
		builder.setView(layout);

		this.dialog = builder.create();
		// Replaces the builder's sim_switched_choice title, so the dialog shows
		// sim_switched_title.
		this.dialog.setTitle(R.string.sim_switched_title);
		this.dialog.show();
	}

}
