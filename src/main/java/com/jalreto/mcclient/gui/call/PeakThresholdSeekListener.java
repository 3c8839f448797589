/*
 * Seek bar listener that saves each peak threshold change through SettingsStore and relabels the
 * slider with the value read from ClientSettings, shown as a percentage.
 */
package com.jalreto.mcclient.gui.call;

import android.widget.SeekBar;
import android.widget.TextView;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsStore;

final class PeakThresholdSeekListener implements SeekBar.OnSeekBarChangeListener {

    final TextView thresholdLabel;

    final CallCard callCard;

    PeakThresholdSeekListener(CallCard cc, TextView tl) {
        callCard = cc;
        thresholdLabel = tl;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar,
                                        int progress,
                                        boolean fromTouch) {
        // Runs for every change whether or not fromTouch is set; progress is stored as a string,
        // so 35 is saved as "35".
        SettingsStore.setPeakThreshold(callCard.getApplicationContext(), String.valueOf(progress));
        thresholdLabel.setText((callCard.getString(R.string.peak_threshold)) + ": "
                + (ClientSettings.getPeakThreshold()) + "%");
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
