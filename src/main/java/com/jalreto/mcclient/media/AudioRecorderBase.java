/*
 * Base for the playback inputs that RtpPlayer reads from: a subclass turns jitter-buffer packets
 * into samples in read and can swap the jitter buffer through setFrameCount. RtpPlayer calls
 * onStart before its first read, ends when stopped is set, and writes zeros while substituteSource
 * is set. stop runs onStop only on its first call.
 */
package com.jalreto.mcclient.media;

import java.io.IOException;

/**
 * Source of the samples that the RtpPlayer plays: reads the received packets from the jitter
 * buffer and decodes them.
 */
public abstract class AudioRecorderBase {
    /**
     * Volatile because setFrameCount may replace it from another thread than the reading one.
     */
    protected volatile JitterBuffer buffer;
    protected AudioProcessing audioProcessing;
    /** Fills gaps where no packet can be played. */
    protected final FrameBuffer silenceGenerator = new FrameBuffer();

    /** While set, the player plays silence in place of the received audio. */
    volatile boolean substituteSource = false;
    /**
     * Set once by stop; RtpPlayer's loop ends on it.
     */
    volatile boolean stopped = false;

    /**
     * @param jb the jitter buffer of the received packets
     * @param codec the codec name (RtpManager.CODEC_*)
     * @param ptime the negotiated ptime in ms
     * @param audioProcessor the call's audio processing
     */
    protected AudioRecorderBase(JitterBuffer jb, String codec, int ptime, AudioProcessing audioProcessor) {
        buffer = jb;
        audioProcessing = audioProcessor;
    }

    /**
     * Replaces the jitter buffer by an empty one for packets of count bytes.
     */
    protected abstract void setFrameCount(int count);

    protected abstract void onStart();

    protected abstract void onStop();

    /**
     * Reads up to len samples into b[off].
     * 
     * @return the number of samples read
     */
    public abstract int read(short[] b, int off, int len);

    public final void stop() {
        if (!stopped) {
            stopped = true;
            onStop();
        }
    }

    /**
     * Closing is the same as stopping and throws nothing here.
     */
    public void close() throws IOException {
        stop();
    }

    public final void setSubstituteSource(boolean substitute) {
        substituteSource = substitute;
    }
}
