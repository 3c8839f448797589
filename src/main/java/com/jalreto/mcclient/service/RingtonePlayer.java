/*
 * Plays one ringtone at a time from a URI and stops it, with all state in two static fields
 * guarded by the class lock.
 */
package com.jalreto.mcclient.service;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.jalreto.util.AppUtils;

/**
 * Rings an incoming call with the caller's own ringtone (the contact's custom ringtone) instead
 * of the default one. The ringing stops when the call is answered, silenced or over.
 */
public final class RingtonePlayer {
	private static Ringtone ringtone;
	private static Uri playing;

	private RingtonePlayer() {
	}

	public static synchronized void play(Uri uri) {
		// A second play of the URI already ringing returns here, so the ringtone does not restart
		// from the beginning.
		if (uri == null || (uri.equals(playing) && ringtone != null && ringtone.isPlaying())) {
			return;
		}
		// Stops any earlier ringtone and clears both fields, so only one can sound at a time.
		stop();
		ringtone = RingtoneManager.getRingtone(AppUtils.getContext(), uri);
		// getRingtone may return null; playing then stays null from stop(), so the next play call
		// tries again.
		if (ringtone != null) {
			playing = uri;
			ringtone.play();
		}
	}

	public static synchronized void stop() {
		if (ringtone != null) {
			ringtone.stop();
		}
		ringtone = null;
		playing = null;
	}
}
