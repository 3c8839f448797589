/*
 * Cancel button of the manual server dialog: it cancels the dialog, so nothing is stored and no
 * download starts.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;

/**
 * Closes the manual setup without a download.
 */
final class ManualOtaUrlCancelListener implements DialogInterface.OnClickListener {

    final ManualOtaUrlDialogRunnable manualDialog;

    ManualOtaUrlCancelListener(ManualOtaUrlDialogRunnable manualDialog) {
        this.manualDialog = manualDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
