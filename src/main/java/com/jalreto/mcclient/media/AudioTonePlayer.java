/*
 * Plays a tone with a fresh ToneGenerator at volume 80 and releases it on the main thread 100 ms
 * after the tone's length, so the tone is not cut short.
 */
package com.jalreto.mcclient.media;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays an AudioTone on the voice call stream.
 */
public final class AudioTonePlayer {
    private static final int VOLUME = 80;

    private AudioTonePlayer() {
    }

    public static void play(AudioTone tone) {
        final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, VOLUME);
        generator.startTone(tone.toneType, tone.durationMs);
        // play returns at once; the delayed task on the main Looper is what frees the generator.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                generator.release();
            }
        }, tone.durationMs + 100);
    }
}
