/*
 * Retry button of the OTA failure dialog: it dismisses the dialog and runs doOtaDownload3 again
 * with the dialog's context and forced flag, so a new failure shows the dialog again.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;

/**
 * Starts the failed OTA download again.
 */
final class OtaRetryClickListener implements DialogInterface.OnClickListener {

    final OtaFailureDialogRunnable failureDialog;

    OtaRetryClickListener(OtaFailureDialogRunnable failureDialog) {
        this.failureDialog = failureDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        failureDialog.owner.doOtaDownload3(failureDialog.context, failureDialog.forced);
    }
}
