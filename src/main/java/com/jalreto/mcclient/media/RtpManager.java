package com.jalreto.mcclient.media;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.media.stack.ReceiveSink;
import com.jalreto.mcclient.media.stack.RtpException;
import com.jalreto.mcclient.media.stack.RtpSession;
import com.jalreto.mcclient.media.stack.RtpSessionTcp;
import com.jalreto.mcclient.media.stack.RtpSessionUdp;
import com.jalreto.mcclient.media.stack.SrtpHandler;
import com.jalreto.network.media.io.transport.Datagram;
import com.jalreto.network.media.io.transport.DatagramTransport;
import com.jalreto.network.media.io.transport.Transport;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;
import com.jalreto.util.SrtpKeys;

import java.io.IOException;
import java.util.Random;

/***
 * Wraps the RTP stack to provide high-level interface.
 */
public final class RtpManager {
    /**
     * Send the RTP stream only.
     */
    public static final int DIRECTION_SEND = 0;
    /**
     * Receive the RTP stream only.
     */
    public static final int DIRECTION_RECV = 1;
    /**
     * Send and receive the RTP stream.
     */
    public static final int DIRECTION_SENDRECV = 2;
    
    /**
     * Codec identifier: u-law.
     */
    public static final String CODEC_ULAW = "ulaw";
    
    /**
     * Codec identifier: AMR.
     */
    public static final String CODEC_AMR = "amr";
    
    /**
     * Codec identifier: iLBC.
     */
    public static final String CODEC_ILBC = "ilbc";
    
    /** The Constant SEND_FLAG.
     */
    private static final int SEND_FLAG = 0;
    /** The Constant RECV_FLAG.
     */
    private static final int RECV_FLAG = 1;
    
    private RtpSession rtpSession;
    private volatile RtpPlayer player;
    /** The recorder.
     */
    private volatile AudioRecorder recorder;
    private AudioRecorderBase inputStream;
    /** The direction.
     */
    private int direction = DIRECTION_SENDRECV;
    
    private RtpStreamSender rtpStreamSender = null;
    
    /** The peer port.
     */
    private int peerPort = -1;
    /** The listen port.
     */
    private int listenPort = -1;
    
    /** The rtp running. */
    private volatile int rtpRunning = 0;
    /** The playback running. */
    private volatile int playbackRunning = 0;
    
    /** The ssrc. */
    private long ssrc = 1;
    
    /** The substitute source. */
    private boolean substituteSource = false;
    
    /** The audio processing. Used by all RtpStreamSender instances as well as the RTP receiver. */
    private AudioProcessing audioProcessing = null;
    
    /** The peer ip. */
    private String peerIp;
    /** The ptime. */
    private int ptime;
    /** The session params. */
    private MediaSession sessionParams;
    /** The tcp tunneling enabled. */
    private boolean tcpTunnelingEnabled;
    /** The peer channel. */
    private ConnectionParams peerChannel;
    
    /** The codec to use in the outgoing RTP stream. */
    private String codec;
    
    /**
     * Instantiates a new rtp manager.
     * 
     * @param direction
     *            the direction
     * @param peerIp
     *            the peer ip
     * @param peerPort
     *            the peer port
     * @param listenPort
     *            the listen port
     * @param ptime
     *            the ptime
     * @param sessionParams
     *            the session params
     * @param tcpTunnelingEnabled
     *            whether or not to use TCP tunneling for RTP
     * @param peerChannel
     *            the peer channel
     */
    private RtpManager(int direction, String peerIp, int peerPort, int listenPort, int ptime, MediaSession sessionParams,
            boolean tcpTunnelingEnabled, ConnectionParams peerChannel) {
        this.direction = direction;
        this.peerIp = peerIp;
        this.peerPort = peerPort;
        this.listenPort = listenPort;
        this.ptime = ptime;
        this.sessionParams = sessionParams;
        this.tcpTunnelingEnabled = tcpTunnelingEnabled;
        // A zero or negative ptime is accepted here, but startRtp and updateSdpData both throw
        // IllegalStateException before building a session from it.
        this.peerChannel = peerChannel;
        
        // init SSRC
        ssrc = new Random().nextInt(Integer.MAX_VALUE);
		
        // Determine the codec
        if (AppUtils.isEmpty((String) null)) {
            // codec not yet set, use hard-coded defaults:
            if (ClientSettings.isUlawCodec()) {
                // AppUtils.isEmpty is given a null literal, so which branch runs depends only on
                // that helper; with the first branch the codec comes from
                // ClientSettings.isUlawCodec.
                codec = CODEC_ULAW;
            } else {
                codec = CODEC_ILBC;
            }
        } else {
            // If this branch runs, codec stays null and payloadTypeFor later throws
            // IllegalArgumentException from startRtp.
            codec = null;
        }
        
        // reset RTP receive statistics
        ReceiveStats.getInstance().reset();
    }
    
    /**
     * Tries to initializes the rtp stack.
     *
     * @param dir the dir
     * @param peerIp the peer ip
     * @param peerPort the peer port
     * @param listenPort the listen port
     * @param ptime the pTime in ms
     * @param sessParams the params for the media session
     * @param tcpTunnel whether to use TCP tunneled RTP
     * @param peerChan the peer's channel connection info
     */
    public RtpManager(final int dir, final String peerIp, final int peerPort, final int listenPort, final int ptime,
            final MediaSession sessParams, final boolean tcpTunnel, final ConnectionParams peerChan, final byte extra) {
        // The extra byte is accepted but never stored or read.
        this(dir, peerIp, peerPort, listenPort, ptime, sessParams, tcpTunnel, peerChan);
    }
    
    /**
     * Get a payload type ID for the given codec name.
     * 
     * @param codec
     *            the string representation of the codec
     * 
     * @return the corresponding payload type
     * 
     * @throws IllegalArgumentException
     *             if no payload type exists for the given codec name
     */
    private static int payloadTypeFor(final String codec) {
        // The values follow RTP payload type numbering: 0 is the static type for u-law, while 96
        // and 97 fall in the dynamic range and must match what the peer negotiated.
        int payloadType;
        
        if (CODEC_ULAW.equals(codec)) {
            payloadType = 0;
        } else if (CODEC_AMR.equals(codec)) {
            payloadType = 96;
        } else if (CODEC_ILBC.equals(codec)) {
            payloadType = RtpStreamSender.PAYLOAD_TYPE_ILBC;
        } else {
            // Null or any other name throws, so every caller of payloadTypeFor fails fast on an
            // unset codec.
            throw new IllegalArgumentException("No payload type for codec: " + codec);
        }
        
        return payloadType;
    }
    
    /**
     * Create a codec instance for the given codec name.
     * 
     * @param codecName
     *            the codec name
     * @param source
     *            the source
     * 
     * @return the codec object
     */
    private ReceiveSink createCodec(final String codecName, AudioRecorderBase source) {
        final ReceiveSink codec;
        // u-law and iLBC get the same StreamAdapter sink; only the jitter buffer and recorder
        // input built in startRtpReceive differ per codec.
        if (CODEC_ULAW.equals(codecName)) {
            codec = new StreamAdapter(source);
        } else if (CODEC_ILBC.equals(codecName)) {
            codec = new StreamAdapter(source);
        } else {
            // AMR has a payload type but no sink, so an AMR codec fails here after the
            // receive-side input was already built.
            throw new IllegalArgumentException("Unknown codec: " + codecName);
        }
        return codec;
    }
    
    private RtpSession startRtpSend(int pType, int pTime) throws IOException {
        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
            AppUtils.getLogger().log(1, "startRtpSend()");
        }
        
        // A peer port of -1 means no port is known yet; sending requires one even if the peer IP
        // is still missing.
        if (peerPort == -1) {
            throw new IllegalStateException("peerPort is invalid");
        }
        
        // --- create RTP sender thread ---
        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
            AppUtils.getLogger().log(1, "create rtp sender thread");
            AppUtils.getLogger().log(1, "direction: " + direction);
            AppUtils.getLogger().log(1, "listenPort: " + listenPort);
            AppUtils.getLogger().log(1, "peerIP: " + peerIp);
            AppUtils.getLogger().log(1, "peerPort: " + peerPort);
            AppUtils.getLogger().log(1, "p_type: " + pType);
            AppUtils.getLogger().log(1, "ptime: " + pTime);
            AppUtils.getLogger().log(1, "mTcpTunnelingEnabled: " + tcpTunnelingEnabled);
        }
        
        // Only u-law and iLBC have sender classes; AMR reaches the RuntimeException below.
        if (CODEC_ULAW.equals(codec)) {
            rtpStreamSender = new PcmuStreamSender(direction, listenPort, peerIp, peerPort, pType, pTime, sessionParams,
                    tcpTunnelingEnabled, peerChannel, ssrc, audioProcessing);
        } else if (CODEC_ILBC.equals(codec)) {
            rtpStreamSender = new IlbcStreamSender(direction, listenPort, peerIp, peerPort, pType, pTime, sessionParams,
                    tcpTunnelingEnabled, peerChannel, ssrc, audioProcessing);
        } else {
            throw new RuntimeException("Codec not supported: " + codec);
        }
        
        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
            AppUtils.getLogger().log(0, "creating recorder");
        }
        
        // Halts a recorder left from an earlier start so that two recorders never feed audio at
        // the same time.
        if (recorder != null) {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(2, "Previous Recorder instance " + recorder.hashCode() + " still there, halting it...");
            }
            recorder.halt();
        }
        
        // The cast requires the sender's output stream to be a MicRecorderOutputStream, otherwise
        // ClassCastException is thrown here.
        recorder = new AudioRecorder(rtpStreamSender.getOutputStream(),rtpStreamSender,
                rtpStreamSender.sampleSource, pTime);
        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
            AppUtils.getLogger().log(0, "calling recorder.start() on new Recorder " + recorder.hashCode());
        }
        recorder.start();
        
        // Without a peer IP the sender thread is created but not started; updateSdpData starts it
        // once the session has a transport.
        if (AppUtils.isNotEmpty(peerIp)) {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(0, "calling rtpStreamSender.start(), rtpStreamSender: " + rtpStreamSender);
            }
            rtpStreamSender.start();
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(0, "called rtpStreamSender.start() without errors");
            }
        } else {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(0, "not calling rtpStreamSender.start() because there is no peer IP yet");
            }
        }
        
        // The sender owns the session it created, and startRtp reuses this session for receiving
        // as well.
        return rtpStreamSender.getSession();
    }
    
    /**
     * Starts RTP receiving from the network and playing locally. Also starts {@link com.jalreto.mcclient.media.RtpPlayer
     * }.
     * 
     * @throws RtpException
     *             if the RTP player could not be started
     */
    private void startRtpReceive(final RtpSession session) throws RtpException {
        // This local ptime is the player's frame interval: 20 ms by default and 30 ms for iLBC. It
        // shadows the negotiated this.ptime field.
        int ptime = 20;
        long startTime = System.currentTimeMillis();
        
        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
            AppUtils.getLogger().log(1, "RtpManager.startRtpReceive called at: " + System.currentTimeMillis());
        }
        
        // the jitter buffer size depends on the number of frames per packet
        int framesPerPacket = RtpStreamSender.framesPerPacket(this.ptime, payloadTypeFor(codec));
        
        if (CODEC_ULAW.equals(codec)) {
            // The buffer size scales with frames per packet, for example 2 frames times 160 gives
            // 320 for u-law, and 2 times 50 gives 100 for iLBC.
            JitterBuffer jb = new JitterBuffer(framesPerPacket * 160, 20);
            inputStream = new AecRecorderInput(jb, codec, this.ptime, audioProcessing);
            
        } else if (CODEC_ILBC.equals(codec)) {
            JitterBuffer jb = new JitterBuffer(framesPerPacket * AudioProcessing.ILBC_FRAME_BYTES, 30);
            inputStream = new IlbcRecorderInput(jb, codec, this.ptime, audioProcessing);
            ptime = 30;
            
        } else {
            // don't fail here, use u-law as fallback
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(3, "startRtpReceive()" + ": ERROR: unsupported codec detected, using u-law as fallback");
            }
            // The fallback reuses u-law sizing, but createCodec below still throws for any codec
            // that is not u-law or iLBC.
            JitterBuffer jb = new JitterBuffer(framesPerPacket * 160, 20);
            inputStream = new AecRecorderInput(jb, codec, this.ptime, audioProcessing);
        }
        
        // inputStream is the data source for the codec
        final ReceiveSink abislite = createCodec(codec, inputStream);
        session.setReceiver(abislite);
        
        // Same rule as on the send side: the receiver thread starts only once a peer IP is known.
        if (AppUtils.isNotEmpty(peerIp)) {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(0, "RtpManager.startRtpReceive(): now starting RTP receiver thread");
            }
            session.startReceiver();
        } else {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(0, "RtpManager.startRtpReceive(): socket not yet set up, not starting RTP receiver thread now");
            }
        }
        
        // a player left from an earlier start is halted so that only one plays
        if (player != null) {
            player.halt();
        }
        player = new RtpPlayer(inputStream, ptime);
        player.start();
        
        long endTime = System.currentTimeMillis();
        long delta = endTime - startTime;
        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
            AppUtils.getLogger().log(0, "RtpManager.startRtpReceive finished after " + delta + " ms");
        }
    }
    
    /**
     * Send digit.
     * 
     * @param b
     *            the digit
     * 
     * @return true, if send digit
     */
    private boolean sendDigit(char b) {
        // Returns false when there is no sender or when its thread is not running.
        boolean res = false;
        if (null != rtpStreamSender) {
            if (rtpStreamSender.isAlive()) {
                res = rtpStreamSender.sendDigit(b);
            } else {
                res = false;
            }
        }
        return res;
    }
    
    /**
     * Does nothing.
     */
    private static void noOp() {
        // no op
    }
    
    /**
     * Does nothing.
     */
    private static void doNothing() {
        // no op
    }
    
    /**
     * Does nothing.
     */
    private static void emptyStep() {
        // no op
    }
    
    /**
     * Does nothing.
     */
    private static void skipStep() {
        // no op
    }
    
    /**
     * Does nothing.
     */
    private static void idle() {
        // no op
    }
    
    /**
     * Stops the playback input stream.
     */
    private void stopPlayback() {
        // stop() is used here rather than close(); the stopRtp paths call close().
        if (inputStream != null) {
            inputStream.stop();
        }
    }
    
    /**
     * Pauses all AudioRecorder instances.
     */
    private static void pauseRecorders() {
        AudioRecorder.pauseAll();
    }
    
    /**
     * Resumes all AudioRecorder instances.
     */
    private static void resumeRecorders() {
        AudioRecorder.resumeAll();
    }
    
    /**
     * Release all AudioRecorder objects/instances.
     */
    private static void releaseRecorders() {
        AudioRecorder.releaseAll();
    }
    
    /**
     * Gets the peer ip.
     * 
     * @return Returns the peer ip
     */
    public final String getPeerIp() {
        return peerIp;
    }
    
    /**
     * Update sdp data.
     * 
     * @param direction
     *            the direction
     * @param peerIp
     *            the peer ip
     * @param peerPort
     *            the peer port
     * @param listenPort
     *            the listen port
     * @param ptime
     *            the ptime
     * @param sessionParams
     *            the session params
     * @param peerChannel
     *            the peer channel
     * 
     * @throws RtpException
     *             the rtp exception
     */
    public final void updateSdpData(final int direction, final String peerIp, final int peerPort, final int listenPort, final int ptime,
            final MediaSession sessionParams, final ConnectionParams peerChannel) throws RtpException, IOException {
        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
            AppUtils.getLogger().log(1, "RtpManager.updateSdpData() called");
        }
        this.direction = direction;
        this.peerIp = peerIp;
        this.peerPort = peerPort;
        this.listenPort = listenPort;
        this.ptime = ptime;
        this.sessionParams = sessionParams;
        // Updating always switches TCP tunneling off, whatever the constructor was given.
        this.tcpTunnelingEnabled = false;
        this.peerChannel = peerChannel;
        
        // The codec is chosen again from settings on every update, replacing any value set
        // earlier.
        if (ClientSettings.isUlawCodec()) {
            codec = CODEC_ULAW;
        } else {
            codec = CODEC_ILBC;
        }
        
        if (rtpSession != null) {
            if (ptime > 0) {
                // The session receives both the packet ptime computed from the frame count and the
                // raw negotiated ptime.
                int pTime = RtpStreamSender.packetPtime(RtpStreamSender.framesPerPacket(ptime, payloadTypeFor(codec)), payloadTypeFor(codec));
                rtpSession.updateSdpData(direction, listenPort, peerIp, peerPort, pTime, sessionParams, peerChannel, ptime, payloadTypeFor(codec));
            } else {
                throw new IllegalStateException("Invalid ptime: " + ptime);
            }
        } else {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(1, "RtpManager.updateSdpData(): rtpSession is null, not updating");
            }
        }
        
        if (rtpStreamSender != null) {
            // --- update RTP sender thread ---
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(1, "update rtp sender thread");
                AppUtils.getLogger().log(1, "direction: " + direction);
                AppUtils.getLogger().log(1, "listenPort: " + listenPort);
                AppUtils.getLogger().log(1, "peerIP: " + peerIp);
                AppUtils.getLogger().log(1, "peerPort: " + peerPort);
                AppUtils.getLogger().log(1, "p_type: " + payloadTypeFor(codec));
                AppUtils.getLogger().log(1, "ptime: " + ptime);
                AppUtils.getLogger().log(1, "mTcpTunnelingEnabled: " + tcpTunnelingEnabled);
            }
            
            rtpStreamSender.update(direction, payloadTypeFor(codec), ptime, sessionParams, false, peerChannel);
        }
        
        if (rtpSession != null && rtpSession.getRtpSocket() != null) {
            // now we have socket set up and RtpStreamSender can be started
            if (rtpStreamSender != null) {
                if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                    AppUtils.getLogger().log(0, "RtpManager.updateSdpData(): calling rtpStreamSender.start(), rtpStreamSender: " + rtpStreamSender);
                }
                rtpStreamSender.start();
            }
            // now we have socket, start RTP receiver thread
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(0, "RtpManager.updateSdpData(): now starting RTP receiver thread");
            }
            
            rtpSession.startReceiver();
        } else {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(0, "RtpManager.updateSdpData(): socket not yet set up, not starting RTP sender/receiver thread");
            }
        }
    }
    
    /**
     * Sets the substitute source.
     * 
     * @param substitute
     *            whether to use the substitute source for the RTP data
     */
    public final void setSubstituteSource(final boolean substitute) {
        // The flag is stored only after it has been applied to an existing input stream, so a
        // request made before receiving starts is dropped and not remembered.
        if (this.substituteSource == substitute) {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(0, "RtpManager: not changing RTP data substitute source usage, is the same: " + substitute);
            }
            return;
        }
        
        if (inputStream != null) {
            this.substituteSource = substitute;
            inputStream.setSubstituteSource(substitute);
        } else {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(3, "abis4playback is null, not setting RTP media substitute source usage");
            }
        }
    }
    
    /**
     * Gets the peer port.
     * 
     * @return returns the peer port
     */
    public final int getPeerPort() {
        return peerPort;
    }
    
    /**
     * Gets the ptime.
     * 
     * @return the ptime
     */
    public final int getPtime() {
        return ptime;
    }
    
    /**
     * Checks if is tcp tunneling enabled.
     * 
     * @return whether or not TCP tunneling for RTP is enabled
     */
    public final boolean isTcpTunnelingEnabled() {
        return tcpTunnelingEnabled;
    }
    
    /**
     * Gets the direction.
     * 
     * @return Returns the direction
     */
    public final int getDirection() {
        return direction;
    }
    
    /**
     * Starts both the RTP sender and receiver (if configured so).
     * 
     * @throws RtpException
     *             if the sender or receiver could not be configured as expected
     */
    public final void startRtp() throws RtpException, IOException {
        // a restart first stops the running streams, which hold the local port and the audio
        if (rtpRunning == 1) {
            stopRtp();
        }
        
        // Resolved first so that an unsupported or null codec throws before any audio or SRTP
        // state is created.
        int p_type = payloadTypeFor(codec);
        
        // A new AudioProcessing instance is shared by the sender and the receiver; stopRtp
        // destroys it.
        audioProcessing = new AudioProcessing();
        
        if (CODEC_ILBC.equals(codec)) {
            // init iLBC
            audioProcessing.ilbcInit(30, ClientSettings.isPreferenceSet());
        }
        
        // configure SRTP sending with the master key
        if (ClientSettings.isTlsTransportSelected()) {
            // A failure to configure SRTP is only logged, so RTP start continues without stopping.
            try {
                SrtpHandler.getInstance().configureSend(SrtpKeys.MASTER_KEY, SrtpHandler.AES_CM_128_HMAC_SHA1_80);
            } catch (Exception ex) {
                if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                    AppUtils.getLogger().log(0, "Exception when configuring master key for SRTP sending: " + ex.toString());
                }
            }
        }
        
        if (direction == DIRECTION_SEND || direction == DIRECTION_SENDRECV) {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(0, "calling startRtpSend");
            }
            rtpSession = startRtpSend(p_type, ptime);
        }
        
        // From here on something runs: if a later step throws, stopRtp still releases it.
        rtpRunning = 1;
        
        if (direction == DIRECTION_RECV || direction == DIRECTION_SENDRECV) {
            // A receive-only session is created here because no sender created one.
            if (rtpSession == null) {
                if (ptime > 0) {
                    int pTime = RtpStreamSender.packetPtime(RtpStreamSender.framesPerPacket(ptime, p_type), p_type);
                    if (tcpTunnelingEnabled) {
                        rtpSession = new RtpSessionTcp(direction, listenPort, peerIp, peerPort, pTime, sessionParams, peerChannel, ptime, p_type);
                    } else {
                        rtpSession = new RtpSessionUdp(direction, listenPort, peerIp, peerPort, pTime, sessionParams, peerChannel, ptime, p_type);
                    }
                } else {
                    throw new IllegalStateException("Invalid ptime: " + ptime);
                }
            }
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(0, "calling startRtpReceive");
            }
            startRtpReceive(rtpSession);
        }
        
        if (direction == DIRECTION_RECV) {
            // poke the NAT's pinhole
            if (!"0.0.0.0".equalsIgnoreCase(peerIp)) {
                Transport transport = rtpSession.getRtpSocket();
                if (transport instanceof DatagramTransport) {
                    DatagramTransport dt = (DatagramTransport) transport;
                    byte[] byteArr = "Hello world\n".getBytes();
                    Datagram datagram = dt.createDatagram(byteArr, byteArr.length);
                    if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                        AppUtils.getLogger().log(0, "created datagram w/ length: " + byteArr.length);
                    }
                    
                    try {
                        dt.send(datagram);
                    } catch (Exception e) {
                        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                            AppUtils.getLogger().log(4, "Exception while trying to poke a NAT pinhole: " + e.toString());
                        }
                    }
                }
            }
        }
        
        // Playback counts as running only if every step above succeeded.
        playbackRunning = 1;
    }
    
    /**
     * Stop rtp.
     * 
     * @throws IOException
     */
    public final void stopRtp() throws IOException {
        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
            AppUtils.getLogger().log(1, "RptManager.stopRtp() called");
        }
        
        // Makes stopRtp idempotent, and a no-op if startRtp started nothing.
        if (rtpRunning == 0) {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(1, "rtp not running, don't try to do anything");
            }
            
            // abort this method here!
            return;
        }
        
        try {
            // stop RTP recorder and sender
            if ((direction == DIRECTION_SEND) || (direction == DIRECTION_SENDRECV)) {
                if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                    // This logging reads recorder.hashCode() before the null check, so it throws
                    // when the recorder is null and debugging is on.
                    AppUtils.getLogger().log(0, "calling Recorder.halt() on " + recorder.hashCode());
                }
                if (recorder != null) {
                    recorder.halt();
                    if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                        AppUtils.getLogger().log(0, "Recorder " + recorder.hashCode() + " halted");
                    }
                }
                
                if (rtpStreamSender != null) {
                    rtpStreamSender.halt();
                    if (rtpStreamSender.isAlive()) {
                        // Interrupts a thread that is still alive so it does not stay blocked
                        // after halt().
                        rtpStreamSender.interrupt();
                    }
                }
                
                // send only: close the session here
                if (direction == DIRECTION_SEND) {
                    if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                        AppUtils.getLogger().log(0, "calling rtpSession shutDown()");
                    }
                    if (rtpSession != null) {
                        rtpSession.shutDown();
                        rtpSession = null;
                    } else {
                        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                            AppUtils.getLogger().log(2, "rtpSession is null!");
                        }
                    }
                }
            }
            
            if ((direction == DIRECTION_RECV) || (direction == DIRECTION_SENDRECV)) {
                // this should stop the player...
                if (player != null) {
                    if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                        AppUtils.getLogger().log(0, "calling Player.halt()");
                    }
                    player.halt();
                    if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                        AppUtils.getLogger().log(0, "calling Player.halt() finished");
                    }
                }
                // close sockets
                if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                    AppUtils.getLogger().log(0, "calling rtpSession shutDown()");
                }
                if (rtpSession != null) {
                    rtpSession.shutDown();
                    rtpSession = null;
                } else {
                    if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                        AppUtils.getLogger().log(2, "rtpSession is null!");
                    }
                }
                
                if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                    AppUtils.getLogger().log(0, "calling close() on player's input stream");
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (RuntimeException e) {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(4, "Got exception in RtpManager.stopRtp(): " + e.toString());
            }
            // re-throw
            throw e;
            
        } finally {
            // Runs even if a RuntimeException was thrown, but the running flags below are not
            // cleared in that case.
            if (audioProcessing != null) {
                audioProcessing.destroy();
                audioProcessing = null;
            }
            
            if (ClientSettings.isTlsTransportSelected()) {
                SrtpHandler.release();
            }
        }
        
        rtpRunning = 0;
        playbackRunning = 0;
        
        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
            AppUtils.getLogger().log(0, "RptManager.stopRtp() finished");
        }
    }
    
    /**
     * Stop the (local) RTP playback only: closes the player's input stream and halts the player.
     * 
     * @throws IOException
     */
    public final void stopRtpPlaybackPlayer() throws IOException {
        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
            AppUtils.getLogger().log(1, "RptManager.stopRtpPlaybackPlayer() called");
        }
        
        // can't play back WITHOUT receiving RTP
        if ((rtpRunning == 0) || (playbackRunning == 0)) {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(0, "rtp not running, don't try to do anything");
            }
            
            // abort this method here!
            return;
        }
        
        try {
            if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                AppUtils.getLogger().log(0, "calling close() on player's input stream");
            }
            if (inputStream != null) {
                inputStream.close();
            }
            
            // this should stop the player...
            if (player != null) {
                if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                    AppUtils.getLogger().log(0, "calling Player.halt()");
                }
                player.halt();
                if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
                    AppUtils.getLogger().log(0, "calling Player.halt() finished");
                }
            }
        } catch (RuntimeException e) {
            AppUtils.getLogger().log(4, "Got exception in RtpManager.stopRtpPlaybackPlayer(): " + e.toString());
            // re-throw
            throw e;
        }
        
        // only set playbackRunning to false -> rtpRunning is still true..
        playbackRunning = 0;
        
        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
            AppUtils.getLogger().log(0, "RptManager.stopRtpPlaybackPlayer() finished");
        }
    }
    
    /**
     * Start rtp data playback using the RtpPlayer.<br>
     * This restarts the previously halted RTP playback.
     * 
     * @throws RtpException
     */
    public final void startRtpPlayback() throws RtpException {
        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
            AppUtils.getLogger().log(0, "calling startRtpReceive");
        }
        
        // Rebuilds the jitter buffer, input stream and player on the existing session; rtpSession
        // is null after a receive stop, which fails here.
        startRtpReceive(rtpSession);
        playbackRunning = 1;
        
        if (DebugFlags.enabled) { // $codepro.audit.disable debuggingCode
            AppUtils.getLogger().log(0, "RTP playback started.");
        }
    }
    
    /***
     * Pause the RTP sender.
     *
     */
    public final void pauseSender() {
        // Throws NullPointerException when no sender exists, for example in receive-only
        // direction.
        rtpStreamSender.pause();
    }
    
    /***
     * Resume the RTP sender.
     *
     */
    public final void resumeSender() {
        rtpStreamSender.resume();
    }
    
    /***
     * Returns a boolean flag indicating whether the RTP sender is ready.
     *
     * @return the ready or not
     */
    public final boolean isSenderReady() {
        return rtpStreamSender.isReady();
    }
    
    /**
     * Whether RTP has been started and not stopped.
     *
     * @return true while RTP runs
     */
    public final boolean isActive() {
        return rtpRunning == 1;
    }
    
    /**
     * Applies the current SDP data again, which recreates the RTP socket, e.g. after the network
     * changed.
     */
    public final void update() {
        try {
            updateSdpData(direction, peerIp, peerPort, listenPort, ptime, sessionParams, peerChannel);
        } catch (Exception e) {
            AppUtils.getLogger().log(4, "RtpManager.update(): " + e.toString());
        }
    }
    
    /**
     * Release recorder.
     */
    public final void releaseRecorder() {
        // Hands the current recorder to AudioRecorder, which may be null if sending never started.
        AudioRecorder.haltRecorder(recorder);
    }
}
