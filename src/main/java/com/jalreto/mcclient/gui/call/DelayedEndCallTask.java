/*
 * If the card is still in END_CALL when this runs, it stops the chronometer, turns off the
 * proximity sensor and finishes the activity, in that order.
 */
package com.jalreto.mcclient.gui.call;

/**
 * Closes the call card a moment after the call ended, so the user sees the "call ended" state.
 * A card that shows another call by then stays open.
 */
final class DelayedEndCallTask implements Runnable {

    final CallCard callCard;

    DelayedEndCallTask(CallCard cc) {
        callCard = cc;
    }

    @Override
    public final void run() {
        if (CallCard.viewState == CallViewState.END_CALL) {
            callCard.stopChronometer();
            callCard.disableProximitySensor();
            callCard.finish();
        }
    }
}
