/*
 * Cancel button of the OTA failure dialog: it cancels without retry or manual setup, leaving the
 * settings as the failed download left them.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;

/**
 * Leaves a failed OTA download as it is.
 */
final class OtaCancelClickListener implements DialogInterface.OnClickListener {

    final OtaFailureDialogRunnable failureDialog;

    OtaCancelClickListener(OtaFailureDialogRunnable failureDialog) {
        this.failureDialog = failureDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
