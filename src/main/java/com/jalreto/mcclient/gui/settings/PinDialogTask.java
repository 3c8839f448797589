/*
 * Shows the PIN prompt for an OtaDownloadHelper, reusing the phone-number dialog layout but with
 * numeric input and the PIN label. PinOkListener receives this task and the input field.
 * RedirectServerThread later reads pinText, hint and retry from this task to query the redirect
 * server and, when that fails, to restart the download flow.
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

final class PinDialogTask implements Runnable {
    final OtaDownloadHelper owner;
    final Context context;
    /**
     * Passed by RedirectServerThread, together with the entered PIN and hint, to the helper's
     * getOtaUrlFromPin.
     */
    final String pinText;
    final String hint;
    /**
     * Forwarded to doOtaDownload3 when the redirect server returns no URL.
     */
    final boolean retry;

    PinDialogTask(final OtaDownloadHelper owner, final Context context, final String pinText, final String hint, final boolean retry) {
        this.owner = owner;
        this.context = context;
        this.pinText = pinText;
        this.hint = hint;
        this.retry = retry;
    }

    @Override
    public final void run() {

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.redirect_server_ota_dialog, null);
        // Same field ids as the phone-number dialog; only the input type and the label text
        // differ.
        EditText userInput = (EditText) promptsView.findViewById(R.id.redir_server_dlg_phonenr_field);
        TextView phoneNrLabel = (TextView) promptsView.findViewById(R.id.redir_server_dlg_phonenr_label);
        userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (phoneNrLabel != null) {
            String tmp = context.getString(R.string.settings_redirect_server_pin_label);
            tmp = tmp + ":";
            phoneNrLabel.setText(tmp);
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setView(promptsView);

        dialogBuilder.setTitle(R.string.menu_ota_download);

        dialogBuilder.setPositiveButton(R.string.dialog_ok, new PinOkListener(this, userInput));

        // Not cancelable, so the prompt ends only through OK or Cancel.
        dialogBuilder.setCancelable(false).setNegativeButton(R.string.dialog_cancel, new PinDialogCancelListener(this));
        try {
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            // Creation or display errors are logged, and no PIN dialog is shown.
            AppUtils.logException("OtaDownloadHelper", e);
        }
    }
}
