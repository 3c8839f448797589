/*
 * Wraps libjitsi's iLBC JavaEncoder and JavaDecoder so the sending thread can turn 240-sample
 * frames into coded bytes and the playback input can turn coded frames back into samples. ilbcInit
 * must run before any encode or decode, and destroy closes both codecs and sets them to null.
 * Samples cross the codec boundary as signed 16-bit little-endian bytes in the LINEAR format.
 * Encode and decode share codedBuffer and are synchronized on this object, so calls from the
 * sending and playing threads take turns. The echo canceller methods do nothing.
 */
package com.jalreto.mcclient.media;

import org.jitsi.impl.neomedia.codec.audio.ilbc.JavaDecoder;
import org.jitsi.impl.neomedia.codec.audio.ilbc.JavaEncoder;

import java.util.Collections;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

/**
 * Audio processing shared by a call's sender and receiver: the iLBC codec and the echo canceller
 * hooks. The iLBC coding is libjitsi's Java port of the RFC 3951 codec. Echo cancelling is left to
 * the platform (the recorder's voice-communication source and AcousticEchoCanceler), so the echo
 * canceller hooks pass the audio through.
 */
public final class AudioProcessing {
    /** Samples of one 30 ms iLBC frame. */
    public static final int ILBC_FRAME_SAMPLES = 240;
    /** Bytes of one 30 ms iLBC frame. */
    public static final int ILBC_FRAME_BYTES = 50;

    /**
     * Little-endian signed here must match the byte order that ilbcEncode writes and ilbcDecode
     * reads.
     */
    private static final AudioFormat LINEAR = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1,
            AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);
    /**
     * Frame size is left unspecified; the frame length is passed separately as the mode parameter
     * in ilbcInit.
     */
    private static final AudioFormat ILBC = new AudioFormat("ilbc/rtp", 8000, 16, 1,
            Format.NOT_SPECIFIED, Format.NOT_SPECIFIED);

    /**
     * Null before ilbcInit and after destroy; encoding and decoding need both codecs set.
     */
    private JavaEncoder encoder;
    private JavaDecoder decoder;
    /**
     * Reused on every call; the synchronized methods keep two threads from filling the shared
     * buffers at once.
     */
    private final Buffer pcmBuffer = new Buffer();
    /**
     * Holds the encoder's output in ilbcEncode and the decoder's input in ilbcDecode.
     */
    private final Buffer codedBuffer = new Buffer();
    private final Buffer decodedBuffer = new Buffer();
    /**
     * 480 bytes: one frame of 240 samples at two bytes each.
     */
    private final byte[] pcmBytes = new byte[2 * ILBC_FRAME_SAMPLES];

    /**
     * Opens the iLBC encoder and decoder.
     * 
     * @param mode the frame length in ms (30)
     * @param aec whether echo cancelling is wanted
     */
    public synchronized void ilbcInit(int mode, boolean aec) {
        try {
            encoder = new JavaEncoder();
            encoder.setInputFormat(LINEAR);
            // The mode parameter, a decimal string such as "30", chooses the iLBC frame length.
            encoder.setFormatParameters(Collections.singletonMap("mode", String.valueOf(mode)));
            encoder.open();
            decoder = new JavaDecoder();
            decoder.setInputFormat(ILBC);
            // The decoder's output is the first format it offers for iLBC input; ilbcDecode reads
            // that output as 16-bit little-endian samples.
            decoder.setOutputFormat(decoder.getSupportedOutputFormats(ILBC)[0]);
            decoder.open();
        } catch (ResourceUnavailableException e) {
            // Turns the checked exception into an unchecked one, so a failed open surfaces at the
            // caller of ilbcInit.
            throw new IllegalStateException("iLBC codec unavailable", e);
        }
    }

    /**
     * Encodes one 30 ms frame of samples from pcm[off].
     * 
     * @return the number of bytes written to dst[dstOff]
     */
    public synchronized int ilbcEncode(short[] pcm, int off, byte[] dst, int dstOff) {
        // Always takes exactly 240 samples, so pcm must hold at least off + 240 entries; each is
        // stored low byte first.
        for (int i = 0; i < ILBC_FRAME_SAMPLES; i++) {
            pcmBytes[2 * i] = (byte) pcm[off + i];
            pcmBytes[2 * i + 1] = (byte) (pcm[off + i] >> 8);
        }
        pcmBuffer.setData(pcmBytes);
        pcmBuffer.setOffset(0);
        pcmBuffer.setLength(pcmBytes.length);
        pcmBuffer.setFormat(LINEAR);
        codedBuffer.setLength(0);
        encoder.process(pcmBuffer, codedBuffer);
        // Copies the coded bytes out because codedBuffer is reused by the next encode or decode;
        // dst needs room for them at dstOff.
        System.arraycopy((byte[]) codedBuffer.getData(), codedBuffer.getOffset(), dst, dstOff, codedBuffer.getLength());
        return codedBuffer.getLength();
    }

    /**
     * Decodes one iLBC frame of len bytes from src[off] into dst[dstOff].
     * 
     * @return the number of samples decoded
     */
    public synchronized int ilbcDecode(byte[] src, int off, int len, short[] dst, int dstOff) {
        // Points the shared buffer at the caller's bytes without copying them.
        codedBuffer.setData(src);
        codedBuffer.setOffset(off);
        codedBuffer.setLength(len);
        codedBuffer.setFormat(ILBC);
        decodedBuffer.setLength(0);
        decoder.process(codedBuffer, decodedBuffer);
        byte[] out = (byte[]) decodedBuffer.getData();
        // Two bytes per sample, e.g. 480 decoded bytes give 240 samples; dst needs room for them
        // at dstOff.
        int samples = decodedBuffer.getLength() / 2;
        for (int i = 0; i < samples; i++) {
            int at = decodedBuffer.getOffset() + 2 * i;
            // The low byte is masked and the high byte stays signed, so bytes 0x34, 0xFE give
            // 0xFE34, i.e. -460.
            dst[dstOff + i] = (short) ((out[at] & 0xff) | (out[at + 1] << 8));
        }
        return samples;
    }

    /**
     * Far-end (played) samples for the echo canceller; the platform's canceller takes them from
     * the output itself, so nothing is kept here.
     */
    public void aecFillFarend(short[] samples, int off, int len) {
        // pass-through: the platform echo canceller works on the device's own output
    }

    /**
     * Removes the echo from near-end (recorded) samples in place; the platform's canceller has
     * already done so on the recorder's input, so the samples pass through unchanged.
     */
    public void aecProcess(short[] samples, int off, int len) {
        // pass-through: see aecFillFarend
    }

    /**
     * A second call finds both fields null and does nothing; ilbcInit opens fresh codecs
     * afterwards.
     */
    public synchronized void destroy() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
        if (decoder != null) {
            decoder.close();
            decoder = null;
        }
    }
}
