/*
 * run() does not play the tone itself. It starts a named thread that calls
 * CallCard.playWarningTone, so the caller returns at once.
 */
package com.jalreto.mcclient.gui.call;

/**
 * Plays the warning tone that goes with the "call not muted anymore" dialog. The tone blocks
 * while it plays, so it runs on a thread of its own.
 */
final class NotMutedWarningRunnable implements Runnable {

    final CallCard callCard;

    NotMutedWarningRunnable(CallCard cc) {
        callCard = cc;
    }

    @Override
    public final void run() {
        new Thread("CallCard-WarningTone") {
            @Override
            public void run() {
                CallCard.playWarningTone();
            }
        }.start();
    }
}
