/*
 * Prompts for a phone number on behalf of an OtaDownloadHelper. run clears the helper's stored
 * number, then builds and shows a non-cancelable dialog whose OK and Cancel buttons are handled by
 * PhoneNumberOkListener and PhoneNumberCancelListener. Each listener is given this task, so it can
 * reach the helper, the context and the retry flag.
 */
package com.jalreto.mcclient.gui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

final class PhoneNumberDialogTask implements Runnable {
    final OtaDownloadHelper owner;
    final Context context;
    final boolean retry;

    PhoneNumberDialogTask(final OtaDownloadHelper owner, final Context context, final boolean retry) {
        this.owner = owner;
        this.context = context;
        this.retry = retry;
    }

    @Override
    public final void run() {
        
        // Cleared before the prompt so that no number from an earlier run is left in place while
        // this dialog is open.
        owner.phoneNumber = "";
        
        LayoutInflater li = LayoutInflater.from(context);
        // Inflated with no parent view; the PIN dialog uses the same layout and field ids.
        View promptsView = li.inflate(R.layout.redirect_server_ota_dialog, null);
        EditText userInput = (EditText) promptsView.findViewById(R.id.redir_server_dlg_phonenr_field);
        TextView phoneNrLabel = (TextView) promptsView.findViewById(R.id.redir_server_dlg_phonenr_label);
        userInput.setInputType(InputType.TYPE_CLASS_PHONE);
        // The label view is optional in the layout, so it is only relabelled when it is found.
        if (phoneNrLabel != null) {
            String strPhoneNumber = context.getString(R.string.settings_redirect_server_phone_number_label);
            strPhoneNumber = strPhoneNumber + ":";
            phoneNrLabel.setText(strPhoneNumber);
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setView(promptsView);

        dialogBuilder.setTitle(R.string.menu_ota_download);

        dialogBuilder.setPositiveButton(R.string.dialog_ok, new PhoneNumberOkListener(this, userInput));

        // Not cancelable, so back or an outside touch cannot dismiss it; the user must choose OK
        // or Cancel.
        dialogBuilder.setCancelable(false).setNegativeButton(R.string.dialog_cancel, new PhoneNumberCancelListener(this));
        // A failure to create or show the dialog is only logged, and then no prompt appears.
        try {
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            AppUtils.logException("OtaDownloadHelper", e);
        }
    }
}
