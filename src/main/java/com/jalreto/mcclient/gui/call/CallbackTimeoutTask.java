/*
 * Runs after the callback delay; the viewState check turns it into a no-op if the card has already
 * left CALLBACK.
 */
package com.jalreto.mcclient.gui.call;

/**
 * Ends the callback view when the PBX has not called back within the service's callback delay.
 */
final class CallbackTimeoutTask implements Runnable {

    final CallCard callCard;

    CallbackTimeoutTask(CallCard cc) {
        callCard = cc;
    }

    @Override
    public final void run() {
        if (CallCard.viewState == CallViewState.CALLBACK) {
            callCard.setViewState(CallViewState.END_CALL);
        }
    }
}
