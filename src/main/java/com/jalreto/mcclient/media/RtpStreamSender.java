/*
 * Drives one sending thread per call: each pass takes framesPerPacket frames from the subclass's
 * readPayload, which blocks until the recorder has supplied them, wraps them in an RTP header with
 * the current sequence, timestamp and SSRC, and sends them on the UDP or TCP RtpSession built in
 * the constructor. A digit queued by sendDigit replaces the next audio packet with a series of
 * telephone-event packets paced by the recorded audio. update can change payload type and frames
 * per packet between packets. halt sets a flag and interrupts the thread, which ends it from its
 * blocking wait.
 */
package com.jalreto.mcclient.media;

import android.media.MediaRecorder;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.media.stack.RtpPacket;
import com.jalreto.mcclient.media.stack.RtpSession;
import com.jalreto.mcclient.media.stack.RtpSessionTcp;
import com.jalreto.mcclient.media.stack.RtpSessionUdp;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;

import java.io.IOException;
import java.util.Random;

/**
 * Sends the recorded audio as RTP: takes the encoded frames of one packet from the output
 * stream's ring buffer, adds the RTP header and sends the packet on its session, which it creates.
 * DTMF digits are sent as RFC 2833 telephone events.
 */
public abstract class RtpStreamSender implements Runnable {
    static final int PAYLOAD_TYPE_ILBC = 97;
    private static final int PAYLOAD_TYPE_DTMF = 101;
    /** A digit lasts this many packets, followed by three end packets. */
    private static final int DIGIT_PACKETS = 5;
    /**
     * An event code is the index here: '0' is 0, '*' is 10, '#' is 11, 'A' to 'D' are 12 to 15.
     */
    private static final String DIGITS = "0123456789*#ABCD";

    /** The MediaRecorder.AudioSource the recorder records from. */
    public final int sampleSource;

    protected final AudioProcessing audioProcessing;
    /**
     * Volatile because update writes it from another thread while run reads it once per packet.
     */
    protected volatile int framesPerPacket;
    private final RtpSession session;
    private final long ssrc;
    private volatile int payloadType;
    /**
     * After construction only the sending thread changes sequence and timestamp.
     */
    private int sequence;
    private long timestamp;
    private volatile boolean halted = false;
    /**
     * -1 means none queued; a newer digit replaces one not yet sent.
     */
    private volatile int pendingDigit = -1;
    private Thread thread;

    protected RtpStreamSender(int direction, int listenPort, String peerIp, int peerPort, int pType, int pTime,
            MediaSession sessionParams, boolean tcpTunneling, ConnectionParams peerChannel, long ssrc, AudioProcessing audioProcessing)
            throws IOException {
        this.audioProcessing = audioProcessing;
        this.ssrc = ssrc;
        this.payloadType = pType;
        // E.g. PCMU with pTime 40 gives two frames, while iLBC with pTime 20 still gives one 30 ms
        // frame.
        framesPerPacket = framesPerPacket(pTime, pType);
        // The session gets the duration actually sent, e.g. 30 ms for that iLBC case.
        int packetPtime = packetPtime(framesPerPacket, pType);
        if (tcpTunneling) {
            session = new RtpSessionTcp(direction, listenPort, peerIp, peerPort, packetPtime, sessionParams, peerChannel, pTime, pType);
        } else {
            session = new RtpSessionUdp(direction, listenPort, peerIp, peerPort, packetPtime, sessionParams, peerChannel, pTime, pType);
        }
        // the platform's echo cancelling comes with the voice communication source
        sampleSource = ClientSettings.isPreferenceSet() ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                : MediaRecorder.AudioSource.MIC;
        Random random = new Random();
        // Random 16-bit starting sequence and random starting timestamp.
        sequence = random.nextInt(0x10000);
        timestamp = random.nextInt(Integer.MAX_VALUE);
    }

    /**
     * Frames of the codec in one packet of the given ptime (at least one).
     */
    public static int framesPerPacket(int ptime, int pType) {
        // Integer division: 50 ms of 20 ms frames gives two frames, and anything under one frame
        // gives one.
        return Math.max(1, ptime / frameDuration(pType));
    }

    /**
     * Duration in ms of a packet of the given number of frames.
     */
    public static int packetPtime(int frames, int pType) {
        return frames * frameDuration(pType);
    }

    private static int frameDuration(int pType) {
        // Only payload type 97 is taken as iLBC; every other type uses 20 ms frames.
        return pType == PAYLOAD_TYPE_ILBC ? 30 : 20;
    }

    /**
     * The stream that the recorder writes the microphone samples to.
     */
    public abstract MicRecorderOutputStream getOutputStream();

    /**
     * Reads the encoded audio of one packet into dst[off], waiting for it.
     * 
     * @return the payload length
     */
    protected abstract int readPayload(byte[] dst, int off) throws InterruptedException;

    /**
     * Samples (timestamp units) in one frame.
     */
    protected abstract int samplesPerFrame();

    public final RtpSession getSession() {
        return session;
    }

    @Override
    public void run() {
        // Resized for each packet, so the starting size does not limit the payload.
        RtpPacket packet = new RtpPacket(RtpPacket.HEADER_SIZE + 16);
        byte[] payload = new byte[0];
        try {
            while (!halted) {
                // Read once so this packet's payload size and timestamp step agree even if update
                // runs meanwhile.
                int frames = framesPerPacket;
                // Two bytes per sample is more than either codec needs: PCMU uses one, iLBC 50
                // bytes per 240 samples.
                int maxPayload = frames * samplesPerFrame() * 2;
                if (payload.length < maxPayload) {
                    payload = new byte[maxPayload];
                }
                // Blocks until a packet's worth is recorded; the interrupt from halt ends run
                // here.
                int length = readPayload(payload, 0);
                int digit;
                // Taken and cleared under the lock sendDigit uses, so each digit is sent once.
                synchronized (this) {
                    digit = pendingDigit;
                    pendingDigit = -1;
                }
                if (digit >= 0) {
                    // The audio just read is dropped and the event packets take its place.
                    sendDigitPackets(packet, digit, frames);
                    continue;
                }
                packet.resize(RtpPacket.HEADER_SIZE + length);
                packet.setHeader(payloadType, false, sequence, timestamp, ssrc);
                System.arraycopy(payload, 0, packet.getBuffer(), RtpPacket.HEADER_SIZE, length);
                send(packet);
                // Wraps from 65535 to 0.
                sequence = (sequence + 1) & 0xffff;
                // Advances by the samples sent, e.g. 160 for one PCMU frame or 480 for two iLBC
                // frames.
                timestamp += frames * samplesPerFrame();
            }
        } catch (InterruptedException e) {
            // halted
        }
    }

    private void send(RtpPacket packet) throws InterruptedException {
        try {
            session.sendPacket(packet);
        } catch (Exception e) {
            // An error after halt ends the thread; otherwise the packet is dropped and sending
            // goes on.
            if (halted) {
                throw new InterruptedException();
            }
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(4, "RtpStreamSender: error sending packet: " + e.toString());
            }
        }
    }

    /**
     * Sends a telephone event in place of the audio: DIGIT_PACKETS packets (the first with the
     * marker), then three end packets, all with the event's start timestamp.
     */
    private void sendDigitPackets(RtpPacket packet, int event, int frames) throws InterruptedException {
        int step = frames * samplesPerFrame();
        byte[] audio = new byte[frames * samplesPerFrame() * 2];
        for (int i = 0; i < DIGIT_PACKETS + 3; i++) {
            if (i > 0) {
                // pace the event packets with the recorded audio
                readPayload(audio, 0);
            }
            boolean end = i >= DIGIT_PACKETS;
            // Duration grows by one step per packet and then stays: with step 160 it is 160, 320,
            // 480, 640, 800, then 800 for the three end packets.
            int duration = step * Math.min(i + 1, DIGIT_PACKETS);
            packet.resize(RtpPacket.HEADER_SIZE + 4);
            // All event packets carry the same timestamp; only the first is marked.
            packet.setHeader(PAYLOAD_TYPE_DTMF, i == 0, sequence, timestamp, ssrc);
            byte[] buffer = packet.getBuffer();
            buffer[RtpPacket.HEADER_SIZE] = (byte) event;
            // The top bit is the RFC 2833 end flag; the rest of the byte holds 10 in the volume
            // field.
            buffer[RtpPacket.HEADER_SIZE + 1] = (byte) ((end ? 0x80 : 0) | 10);
            // Duration goes big-endian into two bytes, so at most 65535 timestamp units.
            buffer[RtpPacket.HEADER_SIZE + 2] = (byte) (duration >> 8);
            buffer[RtpPacket.HEADER_SIZE + 3] = (byte) duration;
            send(packet);
            sequence = (sequence + 1) & 0xffff;
        }
        // The next audio packet starts after the event's five packets of time.
        timestamp += step * DIGIT_PACKETS;
    }

    /**
     * Queues a DTMF digit (0-9, *, #, A-D) to be sent as a telephone event.
     * 
     * @return false if the character is no DTMF digit
     */
    public final boolean sendDigit(char digit) {
        // Lower-case a to d are accepted too.
        int event = DIGITS.indexOf(Character.toUpperCase(digit));
        if (event < 0) {
            return false;
        }
        synchronized (this) {
            // Replaces any digit not yet sent.
            pendingDigit = event;
        }
        return true;
    }

    /**
     * Takes over renegotiated media parameters; the session is updated by RtpManager.
     */
    public final void update(int direction, int pType, int ptime, MediaSession sessionParams, boolean tcpTunneling,
            ConnectionParams peerChannel) {
        // The session itself is not touched here; run picks up framesPerPacket at the next packet.
        payloadType = pType;
        framesPerPacket = framesPerPacket(ptime, pType);
    }

    /**
     * Sends comfort noise in place of the microphone until resume().
     */
    public final void pause() {
        getOutputStream().pause();
    }

    public final void resume() {
        getOutputStream().resume();
    }

    /**
     * Whether packets are being sent: the thread runs and the session has a connection.
     */
    public final boolean isReady() {
        // Needs both a live thread and a socket from the session.
        return isAlive() && session.getRtpSocket() != null;
    }

    /**
     * Starts the sending thread; once only, later calls find it running.
     */
    public final synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "RtpStreamSender");
            thread.start();
        }
    }

    public final synchronized boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    public final synchronized void interrupt() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    public final void halt() {
        halted = true;
        // The interrupt wakes a blocking readPayload, ending run.
        interrupt();
    }
}
