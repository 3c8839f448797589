/*
 * Runs one thread per call that reads 20 ms blocks of 16-bit mono samples from an AudioRecord and
 * hands each block to a MicRecorderOutputStream. Every recorder adds itself to a static list when
 * constructed and leaves it when its run loop ends, so pauseAll, resumeAll and releaseAll reach
 * every live recorder. Pausing stops the AudioRecord, freeing the microphone, and parks the thread
 * on the recorder's monitor; resuming restarts recording on the next loop pass. The platform echo
 * canceller is attached only when the client preference is set.
 */
package com.jalreto.mcclient.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.util.AppUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the microphone (8 kHz, mono, 16 bit) and pushes the samples to the sender's output
 * stream in 20 ms blocks.
 */
public final class AudioRecorder extends Thread {
    private static final int SAMPLE_RATE = 8000;
    /** Samples pushed at a time: 20 ms, the size ProcessedMicOutputStream takes. */
    private static final int BLOCK_SAMPLES = 160;

    /**
     * Copy-on-write so the static methods can iterate while recorder threads remove themselves.
     */
    private static final CopyOnWriteArrayList<AudioRecorder> INSTANCES = new CopyOnWriteArrayList<AudioRecorder>();

    private final MicRecorderOutputStream output;
    private final int audioSource;
    /**
     * Written from other threads and read by the recording thread, hence volatile.
     */
    private volatile boolean running = true;
    /**
     * Changed only through setPaused, which also wakes the waiting thread.
     */
    private volatile boolean paused = false;

    /**
     * @param output the stream that takes the samples
     * @param sender the RTP sender fed by the stream
     * @param audioSource the MediaRecorder.AudioSource to record
     * @param pTime the packet time in ms
     */
    public AudioRecorder(MicRecorderOutputStream output, RtpStreamSender sender, int audioSource, int pTime) {
        super("AudioRecorder");
        this.output = output;
        this.audioSource = audioSource;
        INSTANCES.add(this);
    }

    @Override
    public void run() {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 1280 bytes: four 160-sample blocks at two bytes each, i.e. 80 ms.
        AudioRecord record = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4 * 2 * BLOCK_SAMPLES));
        AcousticEchoCanceler canceller = null;
        // create can return null, so the canceller stays optional; it is tied to this recording's
        // audio session.
        if (ClientSettings.isPreferenceSet() && AcousticEchoCanceler.isAvailable()) {
            canceller = AcousticEchoCanceler.create(record.getAudioSessionId());
            if (canceller != null) {
                canceller.setEnabled(true);
            }
        }
        AudioManager audioManager = (AudioManager) AppUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
        short[] samples = new short[BLOCK_SAMPLES];
        boolean recording = false;
        try {
            // Pause is checked before each read, so it takes effect within one block.
            while (running) {
                if (paused) {
                    if (recording) {
                        record.stop();
                        recording = false;
                    }
                    synchronized (this) {
                        // Rechecks both flags after every wake; halt's interrupt makes wait throw
                        // InterruptedException, which ends the loop through the finally block.
                        while (paused && running) {
                            wait();
                        }
                    }
                    // Goes back to the top so a halt during the pause is seen before recording
                    // restarts.
                    continue;
                }
                if (!recording) {
                    record.startRecording();
                    recording = true;
                }
                // Reads up to 160 samples; zero or negative results, which AudioRecord uses for
                // errors, are skipped.
                int count = record.read(samples, 0, BLOCK_SAMPLES);
                if (count <= 0) {
                    continue;
                }
                // the platform mutes its input itself; applied here too for inputs that don't
                if (audioManager.isMicrophoneMute()) {
                    java.util.Arrays.fill(samples, 0, count, (short) 0);
                }
                // The stream gets the shared array and may change it in place, as PcmOutputStream
                // does; the next read refills it.
                output.pushSamples(samples, 0, count);
            }
        } catch (InterruptedException e) {
            // halted
        } catch (RuntimeException e) {
            // Any other failure is logged and ends the thread the same way as a halt.
            AppUtils.getLogger().log(4, "AudioRecorder stopped on error: " + e.toString());
        } finally {
            // Runs on every exit: stop only if recording was started, then release canceller and
            // recorder and leave the static list.
            if (recording) {
                record.stop();
            }
            if (canceller != null) {
                canceller.release();
            }
            record.release();
            INSTANCES.remove(this);
        }
    }

    /**
     * Stops recording and waits briefly for the thread to end.
     */
    public void halt() {
        // The flag ends the loop; the interrupt wakes a paused wait.
        running = false;
        interrupt();
        try {
            // Waits at most 500 ms, so the thread may still be finishing when halt returns.
            join(500);
        } catch (InterruptedException e) {
            // Restores the caller's interrupt status rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Synchronized because notifyAll needs the monitor the paused thread waits on.
     */
    private synchronized void setPaused(boolean pause) {
        paused = pause;
        notifyAll();
    }

    /**
     * Releases the microphone of every recorder until resumeAll.
     */
    public static void pauseAll() {
        for (AudioRecorder recorder : INSTANCES) {
            recorder.setPaused(true);
        }
    }

    /**
     * Wakes every paused recorder; each restarts its AudioRecord on its next loop pass.
     */
    public static void resumeAll() {
        for (AudioRecorder recorder : INSTANCES) {
            recorder.setPaused(false);
        }
    }

    /**
     * Halts every recorder.
     */
    public static void releaseAll() {
        for (AudioRecorder recorder : INSTANCES) {
            recorder.halt();
        }
    }

    /**
     * Accepts null for a call that has no recorder.
     */
    public static void haltRecorder(AudioRecorder recorder) {
        if (recorder != null) {
            recorder.halt();
        }
    }
}
