/*
 * OK button of the manual hang-up dialog shown by EndCallRunnable. It only dismisses and takes no
 * action on the call.
 */
package com.jalreto.mcclient.gui.call;

import android.content.DialogInterface;

/**
 * Closes the "please hang up manually" dialog; the user ends the call in the native phone app.
 */
final class ManualHangupListener implements DialogInterface.OnClickListener {

    final CallCard callCard;

    ManualHangupListener(CallCard cc) {
        callCard = cc;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
