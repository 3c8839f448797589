/*
 * Shows the given text in the CallCard debug view, or hides that view when the text is null; any
 * exception, such as a null CallCard instance, is printed instead of thrown.
 */
package com.jalreto.mcclient.gui.call;

import android.view.View;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;

final class WarningToneRunnable implements Runnable {

    final String text;

    WarningToneRunnable(String t) {
        text = t;
    }

    @Override
    public final void run() {
        try {
            if (text != null) {
                TextView txt = (TextView)CallCard.instance.findViewById(R.id.txtCallCardDebug);
                txt.setText(text);
                txt.setVisibility(View.VISIBLE);
            } else {
                TextView txt = (TextView)CallCard.instance.findViewById(R.id.txtCallCardDebug);
                // GONE rather than INVISIBLE, so the hidden view takes no layout space.
                txt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
