/*
 * OK button of the phone number prompt: it stores the trimmed number on the helper and posts the
 * PIN prompt with it, the redirect server address and the retry flag.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Keeps the phone number entered for the redirect server and goes on to the PIN prompt.
 */
final class PhoneNumberOkListener implements DialogInterface.OnClickListener {

    final PhoneNumberDialogTask task;
    final EditText input;

    PhoneNumberOkListener(PhoneNumberDialogTask task, EditText input) {
        this.task = task;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kept on the helper as well as passed on; an empty entry goes on unchecked.
        task.owner.phoneNumber = input.getText().toString().trim();
        task.owner.uiHandler.post(new PinDialogTask(task.owner, task.context, task.owner.phoneNumber,
                OtaDownloadHelper.getRedirectServerUrl(task.context), task.retry));
    }
}
