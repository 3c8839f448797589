/*
 * Removes system call log entries for the configured helper numbers. The call-through, ECN and
 * feature access numbers are matched anywhere in the logged number. The MTC, SimSwitch,
 * CallReverse and IMS WLAN numbers are matched only at its end. CallLogWriter.deleteCallLogs
 * leaves missed calls and empty numbers alone.
 */
package com.jalreto.mcclient.calllog;

import com.jalreto.mcclient.ClientSettings;

final class CallLogCleanupTask implements Runnable {

    final CallLogWriter writer;

    CallLogCleanupTask(final CallLogWriter writerParam) {
        writer = writerParam;
    }

    @Override
    public final void run() {
        // Clean up call-through number
        writer.deleteCallLogs(ClientSettings.getCallThroughNumber(), true);

        /* Clean up ECN and feature access numbers */
        writer.deleteCallLogs(ClientSettings.getAastraEcnNumber(), true);
        writer.deleteCallLogs(ClientSettings.getFeatureAccessNumber(), true);

        /* Clean up MTC number(s) */
        final String mtc = ClientSettings.getMtcNumber();
        // Several MTC numbers are joined by dashes, e.g. "111-222" yields "111" and "222", each
        // deleted separately.
        final String[] mtcNumbers = mtc.split("-");
        for (final String number : mtcNumbers) {
            writer.deleteCallLogs(number, false);
        }

        /* SimSwitch number */
        writer.deleteCallLogs(ClientSettings.getSimSwitchNumber(), false);

        /* CallReverse number & IMSWLAN number */
        writer.deleteCallLogs(ClientSettings.getCallReverseNumber(), false);
        writer.deleteCallLogs(ClientSettings.getImsWlanNumber(), false);
    }

}
