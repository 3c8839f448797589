/*
 * Runs the playback thread: it reads samples from an AudioRecorderBase, turns them into 16-bit
 * little-endian bytes and writes them to a streaming AudioTrack until halted or the input is
 * stopped. Empty reads make it sleep half a packet time, and the input's substituteSource flag is
 * checked per read to write silence. It also paces itself so it never runs far ahead of real time.
 */
package com.jalreto.mcclient.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.jalreto.util.AppUtils;

/**
 * Plays the received audio: reads samples from the playback input and writes them to an
 * AudioTrack on the voice call stream (8 kHz, mono, 16 bit).
 */
public final class RtpPlayer extends Thread {
    private static final int SAMPLE_RATE = 8000;

    private final AudioRecorderBase input;
    private final int ptime;
    private volatile boolean running = true;

    /**
     * @param input the playback input
     * @param ptimeMs the codec's frame length in ms
     */
    public RtpPlayer(AudioRecorderBase input, int ptimeMs) {
        super("RtpPlayer");
        this.input = input;
        this.ptime = ptimeMs;
    }

    @Override
    public void run() {
        int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // At least four packet times of audio, e.g. ptime 20 gives 4 × 160 samples × 2 bytes =
        // 1280 bytes.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4 * ptime * SAMPLE_RATE / 1000 * 2), AudioTrack.MODE_STREAM);
        // one packet per read: a whole packet must fit (u-law packets hold one sample per byte)
        short[] samples = new short[Math.max(ptime * SAMPLE_RATE / 1000, input.buffer.getPacketSize())];
        byte[] bytes = new byte[2 * samples.length];
        long startTime = System.currentTimeMillis();
        long played = 0;
        try {
            track.play();
            // onStart lets the input drop stale samples before the first read.
            input.onStart();
            while (running && !input.stopped) {
                int count = input.read(samples, 0, samples.length);
                if (count <= 0) {
                    // Avoids spinning while no samples are available, e.g. 10 ms for ptime 20.
                    Thread.sleep(ptime / 2);
                    continue;
                }
                // Read once per block, so a block is either all received audio or all zeros.
                boolean silent = input.substituteSource;
                for (int i = 0; i < count; i++) {
                    short sample = silent ? 0 : samples[i];
                    bytes[2 * i] = (byte) sample;
                    bytes[2 * i + 1] = (byte) (sample >> 8);
                }
                track.write(bytes, 0, 2 * count);
                played += count;
                // keep to real time where the track does not block, at most two frames ahead
                long ahead = played * 1000 / SAMPLE_RATE - (System.currentTimeMillis() - startTime);
                if (ahead > 2 * ptime) {
                    Thread.sleep(ahead - ptime);
                }
            }
        } catch (InterruptedException e) {
            // halted
        } catch (RuntimeException e) {
            AppUtils.getLogger().log(4, "RtpPlayer stopped on error: " + e.toString());
        } finally {
            // stop applies only to an initialized track; release runs either way.
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                track.stop();
            }
            track.release();
        }
    }

    /**
     * Stops playing and waits briefly for the thread to end.
     */
    public void halt() {
        running = false;
        interrupt();
        try {
            join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
