/*
 * Tracks the mic volume seek bar. Each change goes into the shared static
 * SipSettingsActivity.micVolumeLevel, which MicVolumeConfirmListener saves on OK.
 */
package com.jalreto.mcclient.gui.settings;

import android.widget.SeekBar;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;

final class MicVolumeSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener {

    final SipSettingsActivity activity;
	final TextView label;

    MicVolumeSeekListener(SipSettingsActivity sipSettingsActivity, TextView textView) {
        this.activity = sipSettingsActivity;
		this.label = textView;

	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		SipSettingsActivity.micVolumeLevel = progress;
		// The label shows progress minus 4, so progress 4 reads 0 and progress 0 reads -4,
		// matching the summary set on confirm.
		String labelText = activity.getString(R.string.call_card_menu_mic_volume) + ": " + (SipSettingsActivity.micVolumeLevel - 4);
		label.setText(labelText);
	}

   	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	}
