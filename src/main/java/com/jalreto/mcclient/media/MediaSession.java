package com.jalreto.mcclient.media;

/**
 * Parameters of a call's media session that the SIP layer hands through RtpManager to the RTP
 * sessions. None of them is read yet.
 */
public final class MediaSession {
}
