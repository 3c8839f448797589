/*
 * Sends iLBC by collecting microphone samples as little-endian 16-bit bytes in the output stream's
 * ring buffer and, on the sending thread, popping one 480-byte frame at a time, turning it back
 * into 240 samples and encoding it. readPayload repeats this framesPerPacket times, so a packet
 * carries one coded frame after another. PcmOutputStream does the per-sample level processing on
 * the recorder thread before the bytes are written.
 */
package com.jalreto.mcclient.media;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;

import java.io.IOException;

/**
 * Sends iLBC audio: 30 ms frames of 240 samples, encoded to 50 bytes each.
 */
public final class IlbcStreamSender extends RtpStreamSender {
    private static final int SAMPLE_RATE = 8000;

    private final PcmOutputStream outputStream;
    /**
     * Scratch arrays for one frame, used only by the sending thread.
     */
    private final byte[] pcmBytes = new byte[2 * AudioProcessing.ILBC_FRAME_SAMPLES];
    private final short[] pcm = new short[AudioProcessing.ILBC_FRAME_SAMPLES];

    public IlbcStreamSender(int direction, int listenPort, String peerIp, int peerPort, int pType, int pTime,
            MediaSession sessionParams, boolean tcpTunneling, ConnectionParams peerChannel, long ssrc, AudioProcessing audioProcessing)
            throws IOException {
        super(direction, listenPort, peerIp, peerPort, pType, pTime, sessionParams, tcpTunneling, peerChannel, ssrc,
                audioProcessing);
        outputStream = new PcmOutputStream(SAMPLE_RATE, audioProcessing);
    }

    @Override
    public MicRecorderOutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    protected int readPayload(byte[] dst, int off) throws InterruptedException {
        int length = 0;
        for (int frame = 0; frame < framesPerPacket; frame++) {
            // Blocks until a whole frame of 480 bytes is buffered.
            outputStream.getRingBuffer().pop(pcmBytes, 0, pcmBytes.length);
            for (int i = 0; i < pcm.length; i++) {
                // Rebuilds each sample from its low and high byte, the reverse of pushSamples.
                pcm[i] = (short) ((pcmBytes[2 * i] & 0xff) | (pcmBytes[2 * i + 1] << 8));
            }
            // Each frame's bytes follow the previous ones, e.g. two 50-byte frames give a length
            // of 100.
            length += audioProcessing.ilbcEncode(pcm, 0, dst, off + length);
        }
        return length;
    }

    @Override
    protected int samplesPerFrame() {
        return AudioProcessing.ILBC_FRAME_SAMPLES;
    }

    /**
     * Keeps the processed microphone samples as 16-bit PCM (little endian) for the encoder, whose
     * frames don't fit ProcessedMicOutputStream's 160-byte mu-law frames.
     */
    private static final class PcmOutputStream extends MicRecorderOutputStream {
        /**
         * Read once when the stream is built.
         */
        private final boolean aecEnabled = ClientSettings.isPreferenceSet();
        private byte[] frame = new byte[0];

        PcmOutputStream(int samplesPerSec, AudioProcessing audioProcessor) {
            super(samplesPerSec, audioProcessor);
        }

        @Override
        public void pushSamples(short[] samples, int offset, int len) {
            short[] source = samples;
            int start = offset;
            // While paused, comfort noise of the same length replaces the microphone samples and
            // the level processing is skipped.
            if (isPaused()) {
                len = frameBuffer.generateComfortNoise(len);
                source = frameBuffer.data;
                start = 0;
            } else {
                if (audioProcessing != null && aecEnabled) {
                    // Only whole 80-sample pieces go to the echo canceller: 160 samples pass as
                    // 160, 100 as 80.
                    int lenAEC = len - (len % 80);
                    if (lenAEC > 0) {
                        audioProcessing.aecProcess(samples, offset, lenAEC);
                    }
                }
                int micVol = AudioLevelSettings.getVolumeLevel();
                int statVol = AudioLevelSettings.getGainLevel();
                int noiseLevel = AudioLevelSettings.getNoiseLevel();
                // Processes the caller's array in place; source still points at it, so the
                // processed samples are what get written.
                for (int i = offset; i < offset + len; ++i) {
                    samples[i] = sampleQueue.process(samples[i], micVol, statVol, noiseLevel);
                }
            }
            // Grows to two bytes per sample and is reused.
            if (frame.length < 2 * len) {
                frame = new byte[2 * len];
            }
            for (int i = 0; i < len; i++) {
                frame[2 * i] = (byte) source[start + i];
                frame[2 * i + 1] = (byte) (source[start + i] >> 8);
            }
            // Hands 2 × len bytes, low byte first, to the inherited write.
            write(frame, 0, 2 * len);
        }
    }
}
