/*
 * Seek bar listener that applies each microphone volume change through AudioLevelSettings and
 * relabels the slider with the CallCard string plus the current level.
 */
package com.jalreto.mcclient.gui.call;

import android.widget.SeekBar;
import android.widget.TextView;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.media.AudioLevelSettings;

final class MicVolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

    final TextView volumeLabel;

    final CallCard callCard;

    MicVolumeSeekListener(CallCard cc, TextView vl) {
        callCard = cc;
        volumeLabel = vl;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar,
                                        int progress,
                                        boolean fromTouch) {
        AudioLevelSettings.setVolumeLevel(callCard.getApplicationContext(), progress);
        // The number shown is read back from ClientSettings rather than taken from progress, and
        // it is shifted down by 4, so a value of 6 shows as 2.
        volumeLabel.setText((callCard.getString(R.string.call_card_menu_mic_volume)) + ": "
                + ((ClientSettings.getMicVolume()) - 4));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
