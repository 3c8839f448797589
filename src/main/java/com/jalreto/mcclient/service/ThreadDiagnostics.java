/*
 * Builds diagnostic text: a list of live threads with counts of binder and system threads, and the
 * build info string. Both methods catch exceptions, so a diagnostic call returns text instead of
 * throwing.
 */
package com.jalreto.mcclient.service;

import android.util.Log;

import com.jalreto.mcclient.ClientSettings;

import java.util.Iterator;

public final class ThreadDiagnostics {
    /**
     * Log current threads
     *
     * @return description of the current threads
     */
    public static String getThreadsInfo() {

        StringBuilder sb = new StringBuilder(250);

        try {
            sb.append("\nThreads:\n");

            // getAllStackTraces gives a snapshot of live threads. Threads named Binder_… and
            // threads in the system group are only counted; all others are listed one per line via
            // Thread.toString().
            Iterator<Thread> it = Thread.getAllStackTraces().keySet().iterator();

            Thread t;
            int numberSystemThreads = 0;
            int numberBinderThreads = 0;
            while (it.hasNext()) {
                t = it.next();

                // The name check comes first, so a Binder_ thread in the system group is counted
                // as a binder thread.
                if (t.getName().startsWith("Binder_")) {
                    numberBinderThreads++;
                } else if ("system".equals(t.getThreadGroup().getName())) {
                    numberSystemThreads++;
                } else {
                    sb.append(t.toString() + "\n");
                }
            }
            sb.append("Nr System Threads: " + numberSystemThreads + "\n");
            sb.append("Nr Binder Threads: " + numberBinderThreads + "\n");

        } catch (Exception ex) {
            // On failure the text gathered so far is still returned.
            Log.e("LogUtil", "getThreadsInfo() - exception occurred:", ex);
        }

        return sb.toString();
    }

    /**
     * Get the settings value when this method is called. If reading it throws
     * an Exception it returns an empty string.
     *
     * @return the value or an empty string
     */
    public static String getValueOrEmpty() {
        String str_value;
        try {
            str_value = ClientSettings.getBuildInfo();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception from getBuildInfo gives an empty string after the stack trace is
            // printed.
            str_value = "";
        }
        return str_value;
    }
}
