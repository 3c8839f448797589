package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.media.AudioLevelSettings;

final class MicVolumeConfirmListener implements
		android.content.DialogInterface.OnClickListener {

	final SipSettingsActivity activity;

	MicVolumeConfirmListener(SipSettingsActivity sipSettingsActivity) {
        this.activity = sipSettingsActivity;
	}

	/**
	 * Saves the slider level; the summary reads it back from ClientSettings and applies the same
	 * minus 4 shift as the slider label.
	 */
	public void onClick(DialogInterface dialog, int which) {
		// Store the level chosen on the seek bar and show it in the summary
		AudioLevelSettings.setVolumeLevel(activity.getApplicationContext(), SipSettingsActivity.micVolumeLevel);
        activity.micVolumePref.setSummary(String.valueOf(ClientSettings.getMicVolume() - 4));
	}

}
