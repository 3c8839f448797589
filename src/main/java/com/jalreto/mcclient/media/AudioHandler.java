/*
 * Lazy singleton over AudioManager: getInstance builds it and registers a headset receiver, and
 * release stops the audio and unregisters that receiver. Across a call, startRinging rings,
 * enableCallAudio switches to call audio and stop returns to normal; the ringing and mode methods
 * are synchronized on the instance. Route listeners are static, so they outlive release, and on
 * every headset change they hear whether the loudspeaker may be used.
 */
package com.jalreto.mcclient.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.jalreto.mcclient.service.RingtonePlayer;
import com.jalreto.util.AppUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The call audio of the device: audio mode, loudspeaker, ringing, and the wired headset, which
 * takes the loudspeaker's place while plugged in.
 */
public final class AudioHandler {
    /**
     * Pattern for Vibrator.vibrate: no delay, 1000 ms on, 1000 ms off; repeat index 1 loops from
     * the on step until cancel.
     */
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    private static AudioHandler instance;
    /**
     * Copy-on-write, so the receiver can iterate while listeners are added or removed.
     */
    private static final CopyOnWriteArrayList<AudioRouteListener> ROUTE_LISTENERS = new CopyOnWriteArrayList<AudioRouteListener>();

    private final Context context;
    private final AudioManager audioManager;
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The broadcast's state extra is 1 when plugged and 0 when unplugged; a missing extra
            // counts as unplugged.
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            if (plugged) {
                // Plugging in forces the loudspeaker off; unplugging does not turn it back on, it
                // only lets listeners offer it again.
                audioManager.setSpeakerphoneOn(false);
            }
            for (AudioRouteListener listener : ROUTE_LISTENERS) {
                listener.setSpeakerEnabled(!plugged);
            }
        }
    };
    private Ringtone ringtone;
    /**
     * Set when the pattern starts, so a second startRinging does not restart it and silenceRinger
     * cancels only then.
     */
    private boolean vibrating = false;

    private AudioHandler(Context context) {
        // The application context keeps the singleton from holding an activity; release
        // unregisters the receiver from this same context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public static synchronized AudioHandler getInstance(Context context) {
        if (instance == null) {
            instance = new AudioHandler(context);
        }
        return instance;
    }

    /**
     * Stops the audio and drops the instance, e.g. when the service ends.
     */
    public static synchronized void release() {
        if (instance != null) {
            AudioHandler released = instance;
            // Cleared first, so a later getInstance builds a new instance with a new receiver.
            instance = null;
            released.stop();
            try {
                released.context.unregisterReceiver(released.headsetReceiver);
            } catch (IllegalArgumentException e) {
                // the receiver went with its context already
                AppUtils.logException("AudioHandler", e);
            }
        }
    }

    public static void registerRouteListener(AudioRouteListener listener) {
        ROUTE_LISTENERS.addIfAbsent(listener);
    }

    public static void unregisterRouteListener(AudioRouteListener listener) {
        ROUTE_LISTENERS.remove(listener);
    }

    /**
     * Sets the audio up for a VoIP call.
     */
    public synchronized void prepareVoipCall() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * The call is connected: stops the ringer and routes the audio for the call.
     */
    public synchronized void enableCallAudio() {
        // Order matters: silenceRinger may set MODE_NORMAL, so the communication mode has to come
        // after it.
        silenceRinger();
        prepareVoipCall();
    }

    /**
     * Ends all audio of the client, e.g. before a GSM call takes over: ringer off, loudspeaker
     * off, normal audio mode.
     */
    public synchronized void stop() {
        silenceRinger();
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Rings for an incoming call with the default ringtone, and vibrates unless the ringer is
     * silent.
     */
    public synchronized void startRinging() {
        int ringerMode = audioManager.getRingerMode();
        // The ringtone plays only in normal ringer mode; in vibrate mode only the vibration below
        // runs.
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // Loaded once and kept; getRingtone may return null, and then nothing plays.
            if (ringtone == null) {
                ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            }
            if (ringtone != null && !ringtone.isPlaying()) {
                audioManager.setMode(AudioManager.MODE_RINGTONE);
                ringtone.play();
            }
        }
        // Vibrates in normal and vibrate ringer modes, once per ringing, and only on devices that
        // have a vibrator.
        if (ringerMode != AudioManager.RINGER_MODE_SILENT && !vibrating) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VIBRATE_PATTERN, 1);
                vibrating = true;
            }
        }
    }

    public synchronized void silenceRinger() {
        RingtonePlayer.stop();
        // MODE_NORMAL is restored only if this ringtone was playing, so silencing during a call
        // leaves the call's mode alone.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (vibrating) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
            vibrating = false;
        }
    }

    /**
     * The loudspeaker can be used unless a wired headset is plugged in.
     */
    public boolean isSpeakerAvailable() {
        // A plugged wired headset means no speaker, matching the receiver, which forces the
        // speaker off on plug-in.
        return !audioManager.isWiredHeadsetOn();
    }

    public boolean isSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public void setSpeakerOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }
}
