/*
 * Cancel button of the phone number prompt: it cancels the dialog, so the PIN prompt is never
 * posted and no download starts.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;

/**
 * Ends the redirect server prompt without a download.
 */
final class PhoneNumberCancelListener implements DialogInterface.OnClickListener {

    final PhoneNumberDialogTask task;

    PhoneNumberCancelListener(PhoneNumberDialogTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
