/*
 * OK button of the manual server dialog. It trims and stores the server, port and user name,
 * clears the stored OTA URL, then reruns the download of the owning OtaDownloadHelper, which
 * builds its URL from these values.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Stores the SIP server and account entered by hand and downloads the configuration from that
 * server.
 */
final class ManualOtaUrlOkListener implements DialogInterface.OnClickListener {

    final ManualOtaUrlDialogRunnable manualDialog;
    final EditText registrarInput;
    final EditText portInput;
    final EditText usernameInput;
    final EditText passwordInput;

    ManualOtaUrlOkListener(ManualOtaUrlDialogRunnable manualDialog, EditText registrarInput, EditText portInput,
            EditText usernameInput, EditText passwordInput) {
        this.manualDialog = manualDialog;
        this.registrarInput = registrarInput;
        this.portInput = portInput;
        this.usernameInput = usernameInput;
        this.passwordInput = passwordInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Context context = manualDialog.context;
        SettingsStore.setRegistrar(context, registrarInput.getText().toString().trim());
        SettingsStore.setSipPort(context, portInput.getText().toString().trim());
        SettingsStore.setSipUsername(context, usernameInput.getText().toString().trim());
        // The password is stored untrimmed, so leading or trailing spaces stay part of it.
        SettingsStore.setSipPassword(context, passwordInput.getText().toString());
        // The configuration address is now the one built of the entered server and account.
        SettingsStore.setOtaUrl(context, "");
        // Dismissed before the download starts, since a failed download can bring up a new dialog;
        // true goes on as the retry flag and reaches the failure dialog if this attempt fails too.
        dialog.dismiss();
        manualDialog.owner.doOtaDownload3(context, true);
    }
}
