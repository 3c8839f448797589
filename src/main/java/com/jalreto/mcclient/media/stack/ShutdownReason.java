/*
 * Reasons passed to ShutdownEvent. The TCP receiver raises RECEIVER_STOPPED whenever its loop
 * ends.
 */
package com.jalreto.mcclient.media.stack;

/**
 * Why a part of an RTP session shut down.
 */
public enum ShutdownReason {
    RECEIVER_STOPPED
}
