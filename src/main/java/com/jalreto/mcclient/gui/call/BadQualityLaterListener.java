/*
 * Later button. It closes the bad quality dialog and clears currentDialog, so CallHandler may show
 * the dialog again on the next poor-quality event.
 */
package com.jalreto.mcclient.gui.call;

import android.content.DialogInterface;

/**
 * "Later" of the bad call quality dialog: the call stays on VoIP.
 */
final class BadQualityLaterListener implements DialogInterface.OnClickListener {

    final CallCard callCard;

    BadQualityLaterListener(CallCard cc) {
        callCard = cc;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        callCard.currentDialog = null;
    }
}
