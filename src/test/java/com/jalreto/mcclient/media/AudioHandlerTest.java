/*
 * Checks, under Robolectric, that AudioHandler moves call audio off the speakerphone when a wired
 * headset is plugged in and back when it is unplugged, reporting each change to a registered
 * AudioRouteListener. It also checks that stopping the handler restores the normal audio mode. The
 * handler is reached through getInstance, so tearDown unregisters the listener and releases the
 * handler after each test.
 */
package com.jalreto.mcclient.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioHandlerTest {
    private final List<Boolean> speakerStates = new ArrayList<Boolean>();
    /**
     * The field holds one listener instance, so tearDown unregisters exactly the object that was
     * registered.
     */
    private final AudioRouteListener listener = speakerStates::add;

    @After
    public void tearDown() {
        AudioHandler.unregisterRouteListener(listener);
        AudioHandler.release();
    }

    @Test
    public void headsetTakesOverFromSpeaker() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioHandler handler = AudioHandler.getInstance(context);
        AudioHandler.registerRouteListener(listener);
        handler.prepareVoipCall();
        handler.setSpeakerOn(true);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());

        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The plug broadcast is delivered on the main looper; idling it runs the receiver before
        // the assertion.
        ShadowLooper.idleMainLooper();
        assertFalse(audioManager.isSpeakerphoneOn());
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        // Plugging reports false and unplugging reports true, restoring the speaker choice made
        // before the headset arrived.
        assertEquals("[false, true]", speakerStates.toString());

        handler.stop();
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }
}
