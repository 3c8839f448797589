/*
 * Handover button of the bad call quality dialog. It clears the card's dialog slot and asks
 * SipService to move the call to GSM.
 */
package com.jalreto.mcclient.gui.call;

import android.content.DialogInterface;

import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

/**
 * "Handover" of the bad call quality dialog: moves the VoIP call to GSM.
 */
final class BadQualityHandoverListener implements DialogInterface.OnClickListener {

    final CallCard callCard;

    BadQualityHandoverListener(CallCard cc) {
        callCard = cc;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Clearing currentDialog lets CallHandler open the warning again on a later poor-quality
        // event.
        callCard.currentDialog = null;
        try {
            SipService.getInstance().doManualHandover();
        } catch (Exception e) {
            AppUtils.logException("McClientCallCard", "Exception when starting the handover: ", e);
        }
    }
}
