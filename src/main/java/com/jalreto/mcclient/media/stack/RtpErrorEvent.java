/*
 * Constructing the event is its whole action: it logs the error at level 4 together with the
 * session's remote host and port.
 */
package com.jalreto.mcclient.media.stack;

import com.jalreto.util.AppUtils;

/**
 * An error in an RTP session; it is reported to the log when raised.
 */
public final class RtpErrorEvent {

    public RtpErrorEvent(RtpSession session, Exception error) {
        AppUtils.getLogger().log(4, "RTP error in session to " + session.remoteHost + ":" + session.remotePort + ": " + error);
    }
}
