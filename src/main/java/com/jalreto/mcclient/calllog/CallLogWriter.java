package com.jalreto.mcclient.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

import java.util.ArrayList;
import java.util.Date;

/**
 * Writes calls to the app's own history and removes helper-number entries from the system call
 * log.
 */
@SuppressWarnings("all")
public final class CallLogWriter {

    private static final String TAG = CallLogWriter.class.getSimpleName();

    /**
     * Shared by all writers so that system call log deletes do not run at the same time.
     */
    final static Object lock = new Object();

    final Context context;

    /** Number the user meant for the cellular call that ended (commit() fixes its log entry). */
    String callNumber;

    /** The cellular call that ended was the PBX's callback. */
    boolean callback;

    public CallLogWriter(final Context aContext) {
        context = aContext;
    }

    /**
     * Builds the content values of a call log entry.
     */
    static ContentValues buildCallValues(final String name, final String number,
            final int callType, final int duration, final long time) {
        ContentValues values;

        // Capacity 5 matches the five columns put below.
        values = new ContentValues(5);
        values.put(Calls.CACHED_NAME, name);
        values.put(Calls.NUMBER, number);
        values.put(Calls.DURATION, duration);
        values.put(Calls.TYPE, callType);
        values.put(Calls.DATE, time);

        return values;
    }

    static ContentValues buildMissedCallValues(final String name, final String number,
            final long time) {
        ContentValues values;

        values = new ContentValues(5);
        values.put(Calls.CACHED_NAME, name);
        values.put(Calls.NUMBER, number);
        values.put(Calls.DURATION, 0);
        values.put(Calls.TYPE, Calls.MISSED_TYPE);
        values.put(Calls.DATE, time);

        return values;
    }

    void deleteCallLogs(final String numberToClean, final boolean isDtmfClean) {
        String whereClause;
        String likeArg;

        // Empty or null numbers are skipped; a blank LIKE pattern would match every row.
        if (AppUtils.isNotEmpty(numberToClean)) {
            /*
             * Delete all non-missed call logs whose number contains (DTMF) or ends with the given
             * number.
             */
            whereClause = Calls.NUMBER + " LIKE ? AND " + Calls.TYPE + " != '"
                    + Calls.MISSED_TYPE + "'";
            if (isDtmfClean) {
                // Contains-match for DTMF cleanup, e.g. "123" matches "0123,456"; otherwise a
                // suffix match, so "123" matches "0049123" but not "1234".
                likeArg = "%" + numberToClean + "%";
            }
            else {
                likeArg = "%" + numberToClean;
            }

            try {
                final int deleted;

                /* === FROM HERE: Synchronize DB access === */
                synchronized (CallLogWriter.lock) {
                    /* Make it happen */
                    deleted = context.getContentResolver().delete(Calls.CONTENT_URI,
                            whereClause, new String[] { likeArg });
                } /* === UNTIL HERE: Synchronize DB access === */

                Logger.info(TAG, deleted + " call logs with number " + numberToClean
                        + " are deleted. Can have DTMF ? " + isDtmfClean);
            }
            catch (final Exception exception) {
                AppUtils.logException(TAG, "failed to delete call logs", exception);
            }
        }
    }

    private void addIncomingCall(final String name, final String number, final int duration,
            final long startTime) {
        /* Add to internal call log */
        addToCallLog(name, number, CallLog.Calls.INCOMING_TYPE, duration, startTime);
    }

    public static boolean isRecentCall(final long startTimeLong) {
        Logger.debug(TAG, " System.currentTimeMillis() - time:  "
                + (System.currentTimeMillis() - startTimeLong));

        // Recent means started less than 25 seconds ago, in milliseconds.
        return (System.currentTimeMillis() - startTimeLong) < 25000;
    }

    /**
     * Checks if a call log is from a call that went over CUCM by checking the number from the call
     * log
     */
    public static boolean matchesCleanUpNumber(String aNumberFromCallLog,
            String aRemotePartysNumber) {

        ArrayList<String> numbersToDelete = new ArrayList<String>();

        /* Call through number */
        numbersToDelete.add(ClientSettings.getCallThroughNumber());

        String CallThroughNumber;
        CallThroughNumber = ClientSettings.getCallThroughNumber();
        numbersToDelete.add(CallThroughNumber);
        if (AppUtils.isNotEmpty(CallThroughNumber) && AppUtils.isNotEmpty(aRemotePartysNumber)) {
            numbersToDelete.add(CallThroughNumber + aRemotePartysNumber);

            // On HTC Hero models the pause character is "p"; elsewhere a comma is used, so the
            // stored number is for example call-through + "," + remote.
            if (Build.MODEL.toLowerCase().contains("htc hero")) {
                numbersToDelete.add(CallThroughNumber + "p" + aRemotePartysNumber);

            }
            else {
                numbersToDelete.add(CallThroughNumber + "," + aRemotePartysNumber);

            }

        }
        /* Feature access number */
        String FeatureNumber;

        FeatureNumber = ClientSettings.getFeatureAccessNumber();
        numbersToDelete.add(FeatureNumber);
        if (AppUtils.isNotEmpty(FeatureNumber) && AppUtils.isNotEmpty(aRemotePartysNumber)) {
            numbersToDelete.add(FeatureNumber + aRemotePartysNumber);

            if (Build.MODEL.toLowerCase().contains("htc hero")) {
                numbersToDelete.add(FeatureNumber + "p" + aRemotePartysNumber);

            }
            else {
                numbersToDelete.add(FeatureNumber + "," + aRemotePartysNumber);

            }

        }

        // ECN number
        numbersToDelete.add(ClientSettings.getAastraEcnNumber());

        // MTC number(s) from the settings
        String[] mtcNumbers = ClientSettings.getMtcNumber().split("-");
        // MTC settings can hold several numbers separated by "-"; an empty setting gives a single
        // empty entry.
        for (String mtc : mtcNumbers) {
            numbersToDelete.add(mtc);

        }

        // remove SimSwitch & CallReverse number
        numbersToDelete.add(ClientSettings.getSimSwitchNumber());
        numbersToDelete.add(ClientSettings.getCallReverseNumber());

        for (String currentNumber : numbersToDelete) {
            Logger.info(TAG, "number from calllog='" + aNumberFromCallLog
                    + "', number to delete='" + currentNumber + "'");
            // Exact equality only; the setting values must not be null because equals is called on
            // them.
            if (currentNumber.equals(aNumberFromCallLog)) {
                Logger.info(TAG, "matchesCleanUpNumber = true");
                return true;
            }
        }

        return false;
    }

    private void addToCallLog(final String name, final String number, final int callType,
            final int duration, final long startTime) {
        /* Add only if it isn't the voice mail */
        if ((number == null) || !number.equalsIgnoreCase(ClientSettings.getVoiceMailNumber())) {
            CallLogEntry inEntry;

            /* Create new call log entry */
            inEntry = new CallLogEntry(0, number, name, startTime, duration, callType, 0, false);

            /* Log call */
            final boolean serialized = CallHistoryRegistry.insert(context, inEntry);
            Logger.info(TAG, "added item to internal call log - result=" + serialized);
        }
    }

    private void addOutgoingCall(final String name, final String number, final int duration,
            final long startTime) {
        /* Add to internal call log */
        addToCallLog(name, number, CallLog.Calls.OUTGOING_TYPE, duration, startTime);
    }

    private void addMissedCall(final String name, final String number, final long startTime) {
        final Notifier notifier = new Notifier(context);
        // The notification shows the name, or the number when there is no name.
        notifier.showMissedCallNotification(CallHistoryRegistry.getInstance(context)
                .nextNotificationId(), AppUtils.isEmpty(name) ? number : name);

        /* Add to internal call log */
        final CallLogEntry inEntry = new CallLogEntry(0, number, name, startTime, 0,
                CallLog.Calls.MISSED_TYPE, 0, true);
        CallHistoryRegistry.insert(context, inEntry);
    }

    /**
     * Returns the number with an encoded hash sign ("%23") decoded. If the hash sign is not
     * encoded, this call returns simply the number.
     * 
     * @param number the number to check and decode
     * 
     * @return the phone number
     */
    private static String decodeHashSign(final String number) {
        String ret;

        /* Test if we have a number */
        if (AppUtils.isEmpty(number) || !number.contains("%23")) {
            ret = number;
        }
        else {
            ret = number.replaceAll("%23", "#");
        }

        return ret;

    }

    static boolean isCleanupNumber(final String number) {
        /* Test if number should be cleared from call log */
        final String mtc = ClientSettings.getMtcNumber();
        final String[] mtcNumbers = mtc.split("-");
        String cleanupNumber;

        boolean ret = false;
        if (AppUtils.isNotEmpty(number)) {
            /* Compare to clean-up number(s) */
            for (int i = 0; i < mtcNumbers.length; i++) {
                cleanupNumber = mtcNumbers[i];
                // Matches when the number equals an MTC number or ends with it, e.g. "0049555"
                // matches "555".
                // An empty entry (no MTC number configured) matches nothing.
                if (AppUtils.isNotEmpty(cleanupNumber)
                        && (((number.length() == cleanupNumber.length()) && number.equals(cleanupNumber))
                        || ((number.length() > cleanupNumber.length()) && number.substring(
                                number.length() - cleanupNumber.length()).equals(cleanupNumber)))) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    public final void scheduleCleanup() {
        final Handler handler = new Handler();
        final CallLogCleanupTask cleanupTask = new CallLogCleanupTask(this);

        /* Run delayed */
        handler.postDelayed(cleanupTask, 2000);
    }

    /** Record the call statistics in the phone's call database. */
    @SuppressWarnings("null")
    public final void updateCallLog(final CallInfo callInfo) {
        if (callInfo == null) {
            Logger.warn(TAG, "updateCallLog() - aborting - callInfo is null");
            return;
        }

        if (callInfo.logType == CallLogType.NO_CALL_LOG) {
            AppUtils.log(TAG, "NO_CALL_LOG, return.", LogLevel.DEBUG);
            return;
        }

        AppUtils.log(TAG, "CallLogType.COMPLETED_ELSEWHERE? "
                + (callInfo.logType == CallLogType.COMPLETED_ELSEWHERE), LogLevel.DEBUG);

        /* Create number to dial back (to save in call log) */
        String number = callInfo.number;
        // Decode "%23" to "#" so that the stored number can be dialled back.
        if (!AppUtils.isEmpty(number) && number.contains("%23")) {
            number = number.replaceAll("%23", "#");
        }

        /* Find out if caller is unknown */
        if (AppUtils.isEmpty(number) && context != null) {
            /* This means we have anonymous caller */
            number = context.getString(R.string.unknownName);
        }
        String stripped = AppUtils.normalizeNumber(number);
        // A call without a name is logged with the stripped number as its name.
        callInfo.displayName = AppUtils.isEmpty(callInfo.displayName) ? stripped : callInfo.displayName;
        Logger.info(TAG, "updateCallLog() - nr = " + number);

        /* Update call log entry */
        if (callInfo.startTime == null) {
            /* No start time: log with the current time and no duration */
            if (callInfo.outgoing) {
                Logger.log("Update call log entry (Outgoing call; name=" + callInfo.displayName
                        + ", number=" + number + ").");
                addOutgoingCall(callInfo.displayName, number, /* duration */0, System.currentTimeMillis());
            }
            else if (callInfo.isMissed()
                    && callInfo.logType != CallLogType.COMPLETED_ELSEWHERE) {
                Logger.log("Update call log entry (Missed Call; name=" + callInfo.displayName
                        + ", number=" + number + ").");
                addMissedCall(callInfo.displayName, number, System.currentTimeMillis());
            }
            else {
                Logger.log("Update call log entry (Incoming Call; name=" + callInfo.displayName
                        + ", number=" + number + ").");
                addIncomingCall(callInfo.displayName, number, /* duration */0, System.currentTimeMillis());
            }
        }
        else {
            /* Start time set: log with the start time and the elapsed duration in seconds */
            final int duration = (int) (new Date().getTime() - callInfo.startTime.getTime()) / 1000;
            if (callInfo.outgoing) {
                Logger.log("Update call log entry (Outgoing call; name=" + callInfo.displayName
                        + ", number=" + number + ").");
                addOutgoingCall(callInfo.displayName, number, duration, callInfo.startTime.getTime());
            }
            else if (callInfo.isMissed()
                    && callInfo.logType != CallLogType.COMPLETED_ELSEWHERE) {
                Logger.log("Update call log entry (Missed Call; name=" + callInfo.displayName
                        + ", number=" + number + ").");
                addMissedCall(callInfo.displayName, number, callInfo.startTime.getTime());
            }
            else {
                Logger.log("Update call log entry (Incoming Call; name=" + callInfo.displayName
                        + ", number=" + number + ").");
                addIncomingCall(callInfo.displayName, number, duration, callInfo.startTime.getTime());
            }
        }

        Logger.info(TAG, "updateCallLog() - end");
    }

    public final void setCallNumber(final String number) {
        callNumber = number;
    }

    public final void markCallback() {
        callback = true;
    }

    /**
     * A cellular call ended: its system call log entry gets the number set before (1 s later, once
     * the system has written it), then the entries of the helper numbers are removed (2 s later).
     */
    public final void commit() {
        scheduleRecentCleanup();
        scheduleCleanup();
        callNumber = null;
        callback = false;
    }

    public final void scheduleNumberCleanup(final String number) {
        /* Need to create new handler */
        final Handler handler = new Handler();
        final NumberCleanupTask cleanupTask = new NumberCleanupTask(this, number);

        /* Run delayed */
        handler.postDelayed(cleanupTask, 2000);
    }

    public final void scheduleRecentCleanup() {
        final Handler handler = new Handler();
        final RecentCleanupTask cleanupTask = new RecentCleanupTask(this);

        /* Run delayed, before the helper numbers' clean-up (2 s after the call ended) removes the entry */
        handler.postDelayed(cleanupTask, 1000);
    }

}
