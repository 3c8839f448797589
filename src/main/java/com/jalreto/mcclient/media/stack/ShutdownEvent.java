/*
 * Construction alone reports the shutdown. When debug flags are on, it logs the reason, the
 * session's remote host and port, and the message at level 1.
 */
package com.jalreto.mcclient.media.stack;

import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;

/**
 * A part of an RTP session shut down; it is reported to the log when raised.
 */
public final class ShutdownEvent {

    public ShutdownEvent(RtpSession session, ShutdownReason reason, String message) {
        if (DebugFlags.enabled) {
            AppUtils.getLogger().log(1, reason + " (" + session.remoteHost + ":" + session.remotePort + "): " + message);
        }
    }
}
