/*
 * Runs RtpManager against the RTP echo endpoint of PbxStandIn. A harness microphone feeds it a
 * fixed sine frame, and every buffer written to Robolectric's shadow AudioTrack is captured. setUp
 * prepares AppUtils, the volume level, the microphone and the capture listener before starting the
 * PBX, and reserves a free local UDP port. Tests start a call, then poll the capture queue or the
 * peer's packet counter against a five-second deadline. tearDown stops the RTP session before
 * removing the listener and stopping the PBX.
 */
package com.jalreto.mcclient.media;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.pbx.PbxCall;
import com.jalreto.mcclient.Harness;
import com.jalreto.pbx.PbxStandIn;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.DatagramSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Call audio through RtpManager as the SIP layer drives it, with the PBX stand-in's RTP endpoint
 * as the peer (it echoes what it receives): the microphone input given here must come back out
 * of the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class RtpManagerTest {
    /** The microphone plays this 20 ms frame over and over. */
    private static final short[] FRAME = new short[160];

    static {
        for (int i = 0; i < FRAME.length; i++) {
            // Amplitude 2000 with a period of 40 samples; 160 holds exactly four periods, so
            // frames repeated back to back join without a jump.
            FRAME[i] = (short) (2000 * Math.sin(2 * Math.PI * i / 40));
        }
    }

    private final LinkedBlockingQueue<short[]> played = new LinkedBlockingQueue<short[]>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Rebuilds 16-bit little-endian samples: the low byte is masked against sign
            // extension, while the high byte keeps its sign through the shift. For example, bytes
            // 0xD0, 0x07 give 208 + 1792 = 2000.
            samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        played.add(samples);
    };
    private Context context;
    private PbxStandIn pbx;
    private PbxCall peer;
    private RtpManager manager;
    private int localPort;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppUtils.init(context);
        AudioLevelSettings.setVolumeLevel(context, 4);
        // a microphone that delivers the frame in real time
        Harness.microphone(i -> FRAME[i % FRAME.length]);
        ShadowAudioTrack.addAudioDataListener(listener);
        pbx = PbxStandIn.start();
        peer = pbx.rtpEcho();
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so
        // RtpManager can bind the same number.
        try (DatagramSocket free = new DatagramSocket(0)) {
            localPort = free.getLocalPort();
        }
    }

    @After
    public void tearDown() throws Exception {
        if (manager != null) {
            manager.stopRtp();
        }
        ShadowAudioTrack.removeAudioDataListener(listener);
        pbx.stop();
    }

    private RtpManager startCall() throws Exception {
        // A packet time of 20 gives the 160-sample chunks that matches requires; the iLBC test
        // passes 30 and expects 240.
        RtpManager rtp = new RtpManager(RtpManager.DIRECTION_SENDRECV, PbxStandIn.HOST, peer.rtpPort(), localPort,
                20, null, false, ConnectionParams.forWlan(), (byte) 0);
        rtp.startRtp();
        return rtp;
    }

    /** Waits for a played chunk whose samples are the given ones times gain, within G.711's error. */
    private boolean playsFrame(double gain) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polling with a 100 ms timeout rechecks the deadline even while nothing plays; chunks
        // that don't match, such as start-up silence, are dropped.
        while (System.currentTimeMillis() < end) {
            short[] chunk = played.poll(100, TimeUnit.MILLISECONDS);
            if (chunk != null && matches(chunk, gain)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(short[] chunk, double gain) {
        if (chunk.length != FRAME.length) {
            return false;
        }
        for (int i = 0; i < chunk.length; i++) {
            double expected = FRAME[i] * gain;
            // The tolerance is 7% of the expected value plus 16, since G.711's quantization step
            // grows with amplitude. For a sample of 2000 at gain 1 the played value may be off by
            // up to 156; at gain 0 the limit is 16.
            if (Math.abs(chunk[i] - expected) > Math.abs(expected) * 0.07 + 16) {
                return false;
            }
        }
        return true;
    }

    private boolean packetsArrive(int count) throws InterruptedException {
        // Counting starts from the packets already seen, so earlier traffic doesn't count; the
        // check after the loop lets an arrival right at the deadline still pass.
        int start = peer.rtpPackets();
        long end = System.currentTimeMillis() + 5000;
        while (peer.rtpPackets() < start + count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return peer.rtpPackets() >= start + count;
    }

    @Test
    public void connectedCallSendsMicrophoneAndPlaysPeer() throws Exception {
        manager = startCall();
        assertTrue("RTP reaches the peer", packetsArrive(10));
        assertTrue("the peer's RTP is played", playsFrame(1.0));
    }

    @Test
    public void micVolumeScalesSentAudio() throws Exception {
        // level 10 is 6 steps of 2 dB above the neutral level 4
        AudioLevelSettings.setVolumeLevel(context, 10);
        manager = startCall();
        // 12 dB is a factor of 10^(12/20), about 3.98, so the frame's 2000 peak must come back
        // near 7962 through the echo.
        assertTrue(playsFrame(Math.pow(10, 12 / 20.0)));
    }

    @Test
    public void muteSendsSilence() throws Exception {
        manager = startCall();
        // Normal audio is awaited first, so the later match at gain 0 shows that mute took effect
        // on a running call, not start-up silence.
        assertTrue(playsFrame(1.0));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(true);
        // At gain 0 every expected sample is 0, so each played sample must lie within 16 of zero.
        assertTrue("muted audio comes back as silence", playsFrame(0.0));
        assertTrue("RTP keeps flowing", packetsArrive(5));
    }

    @Test
    public void holdStopsAndResumesMedia() throws Exception {
        manager = startCall();
        assertTrue(packetsArrive(5));
        manager.stopRtp();
        // The pause lets packets already in flight arrive before the count is taken; one more is
        // still tolerated below.
        Thread.sleep(100);
        int held = peer.rtpPackets();
        Thread.sleep(300);
        assertTrue("no RTP while held", peer.rtpPackets() <= held + 1);
        // Clearing drops audio played before the hold, so the next match must come from the
        // restarted session.
        played.clear();
        manager = startCall();
        assertTrue(packetsArrive(5));
        assertTrue(playsFrame(1.0));
    }

    @Test
    public void ilbcCallPlaysPeer() throws Exception {
        SettingsStore.setVoipCodec(context, context.getString(R.string.settings_voip_codec_ilbc));
        // A 30 ms packet time gives 240-sample chunks, the length the loop below waits for.
        manager = new RtpManager(RtpManager.DIRECTION_SENDRECV, PbxStandIn.HOST, peer.rtpPort(), localPort, 30, null,
                false, ConnectionParams.forWlan(), (byte) 0);
        manager.startRtp();
        assertTrue(packetsArrive(10));
        // iLBC is lossy: the played 30 ms frames must follow the input's 200 Hz tone
        long end = System.currentTimeMillis() + 5000;
        boolean follows = false;
        while (!follows && System.currentTimeMillis() < end) {
            short[] chunk = played.poll(100, TimeUnit.MILLISECONDS);
            follows = chunk != null && chunk.length == 240 && correlatesWithTone(chunk);
        }
        assertTrue(follows);
    }

    /** Whether the chunk is mostly the input's tone (period 40 samples), at whatever phase. */
    private static boolean correlatesWithTone(short[] chunk) {
        double sin = 0, cos = 0, energy = 0;
        for (int i = 0; i < chunk.length; i++) {
            sin += chunk[i] * Math.sin(2 * Math.PI * i / 40);
            cos += chunk[i] * Math.cos(2 * Math.PI * i / 40);
            energy += (double) chunk[i] * chunk[i];
        }
        // Projects the chunk onto sine and cosine at the tone's frequency, so 2(s²+c²)/N is the
        // tone's energy at any phase. For a pure tone of amplitude A over N = 240 samples (six
        // whole periods), s²+c² is A²N²/4, so both values equal A²N/2 and their ratio is 1.
        double toneEnergy = 2 * (sin * sin + cos * cos) / chunk.length;
        // An RMS above 100 rules out silence, and at least 80% of the energy must lie in the tone.
        return energy > chunk.length * 100 * 100 && toneEnergy > 0.8 * energy;
    }
}
