/*
 * Manual button of the OTA failure dialog. It dismisses the dialog and posts the manual server
 * dialog for the same helper and context; that dialog's OK stores the server and reruns the
 * download.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;

/**
 * After a failed OTA download, asks for the SIP server and account to download from.
 */
final class OtaManualClickListener implements DialogInterface.OnClickListener {

    final OtaFailureDialogRunnable failureDialog;

    OtaManualClickListener(OtaFailureDialogRunnable failureDialog) {
        this.failureDialog = failureDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        failureDialog.owner.uiHandler.post(new ManualOtaUrlDialogRunnable(failureDialog.owner, failureDialog.context));
    }
}
