/*
 * OK button of the call-not-muted dialog, which the card shows as the managed dialog
 * DIALOG_CALL_NOT_MUTED.
 */
package com.jalreto.mcclient.gui.call;

import android.content.DialogInterface;

/**
 * Closes the "call not muted anymore" dialog of the GSM handover.
 */
final class MutedWarningOkListener implements DialogInterface.OnClickListener {

    final CallCard callCard;

    MutedWarningOkListener(CallCard cc) {
        callCard = cc;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog is managed by the activity (showDialog), so it is dismissed through it.
        try {
            callCard.dismissDialog(CallCard.DIALOG_CALL_NOT_MUTED);
        } catch (Exception e) {
            // dismissDialog throws IllegalArgumentException when no dialog with that id was shown
            // through showDialog; the dialog is then closed directly.
            dialog.dismiss();
        }
    }
}
