/*
 * OK button of the redirect server's PIN prompt: it keeps the trimmed PIN and starts
 * RedirectServerThread, which reads the PIN back through this listener, so the HTTP request stays
 * off the UI thread.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Sends the entered PIN with the phone number to the redirect server, off the UI thread; the
 * server's answer is kept in response.
 */
final class PinOkListener implements DialogInterface.OnClickListener {

    final PinDialogTask dialogTask;
    final EditText input;
    /**
     * Written before the thread starts, so the thread sees the value.
     */
    String enteredText;
    String response;

    PinOkListener(PinDialogTask dialogTask, EditText input) {
        this.dialogTask = dialogTask;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        enteredText = input.getText().toString().trim();
        new RedirectServerThread(this, "RedirectServerThread").start();
    }
}
