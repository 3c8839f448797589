/*
 * Sends PCMU by popping ready-made payload bytes, one per sample, from the
 * ProcessedMicOutputStream's ring buffer; nothing is encoded on the sending thread.
 */
package com.jalreto.mcclient.media;

import com.jalreto.stack.gov.nist.siplite.ConnectionParams;

import java.io.IOException;

/**
 * Sends G.711 mu-law (PCMU) audio: 160 bytes per 20 ms frame.
 */
public final class PcmuStreamSender extends RtpStreamSender {
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SAMPLES = 160;

    private final ProcessedMicOutputStream outputStream;

    public PcmuStreamSender(int direction, int listenPort, String peerIp, int peerPort, int pType, int pTime,
            MediaSession sessionParams, boolean tcpTunneling, ConnectionParams peerChannel, long ssrc, AudioProcessing audioProcessing)
            throws IOException {
        super(direction, listenPort, peerIp, peerPort, pType, pTime, sessionParams, tcpTunneling, peerChannel, ssrc,
                audioProcessing);
        outputStream = new ProcessedMicOutputStream(SAMPLE_RATE, audioProcessing);
    }

    @Override
    public MicRecorderOutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    protected int readPayload(byte[] dst, int off) throws InterruptedException {
        // 160 bytes per 20 ms frame, e.g. three frames per packet pop 480 bytes, waiting until
        // they are buffered.
        int length = framesPerPacket * FRAME_SAMPLES;
        outputStream.getRingBuffer().pop(dst, off, length);
        return length;
    }

    @Override
    protected int samplesPerFrame() {
        return FRAME_SAMPLES;
    }
}
