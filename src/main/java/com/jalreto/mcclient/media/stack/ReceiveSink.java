package com.jalreto.mcclient.media.stack;

/**
 * Takes the RTP packets that a session receives.
 */
public interface ReceiveSink {

    /**
     * Called on the receiver thread for each received packet; the packet object is reused
     * afterwards.
     */
    void onPacket(RtpPacket packet);
}
