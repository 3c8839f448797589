/*
 * Single-method callback receiving one event code per call.
 */
package com.jalreto.mcclient.media;

/**
 * Told about changes of the received audio's quality (JitterMonitor.EVENT_*).
 */
public interface AudioEventListener {
    void onCallEvent(int event);
}
