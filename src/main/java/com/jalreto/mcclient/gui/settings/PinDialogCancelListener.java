/*
 * Cancel button of the redirect server's PIN prompt: it cancels the dialog, so no request goes to
 * the redirect server and no download starts.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;

/**
 * Ends the PIN prompt without asking the redirect server.
 */
final class PinDialogCancelListener implements DialogInterface.OnClickListener {

    final PinDialogTask task;

    PinDialogCancelListener(PinDialogTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
