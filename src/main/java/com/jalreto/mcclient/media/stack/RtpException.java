/*
 * Checked exception thrown by the RTP send and receiver-start methods.
 */
package com.jalreto.mcclient.media.stack;

/**
 * Error of the RTP media stack.
 */
public class RtpException extends Exception {
    private static final long serialVersionUID = 1L;

    public RtpException(String message) {
        super(message);
    }
}
