/*
 * Builds and shows a confirmation dialog around the settings_factoryreset layout, with OK, Cancel
 * and key listeners bound to this instance. The listeners are created once per FactoryReset and
 * are reused by every dialog it shows. The dialog field keeps the most recently shown dialog.
 */
package com.jalreto.mcclient.gui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

public final class FactoryReset {
    private static final String TAG = "FactoryReset";
    private AlertDialog dialog;
    /**
     * Created with the instance, so the same listener objects serve every dialog this FactoryReset
     * builds.
     */
    private final DialogInterface.OnClickListener okListener = new com.jalreto.mcclient.gui.settings.FactoryResetConfirmListener(this);
    final DialogInterface.OnClickListener cancelListener = new com.jalreto.mcclient.gui.settings.FactoryResetCancelListener(this);
    private final DialogInterface.OnKeyListener keyListener = new com.jalreto.mcclient.gui.settings.FactoryResetKeyListener(this);
    final Context context;

    public FactoryReset(Context context) {
        this.context  = context;
    }

    /**
     * Builds the same dialog as showFactoryResetDialog, but around a view the caller supplies.
     */
    private void showDialog(View view) {
        AppUtils.log(TAG, "about to show dialog", LogLevel.DEBUG);

        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setView(view);
        ad.setPositiveButton(android.R.string.ok, okListener);
        ad.setNegativeButton(android.R.string.cancel, cancelListener);
        ad.setOnKeyListener(keyListener);
        ad.setView(view);
        dialog = ad.create();
        dialog.show();
    }

    public final void showFactoryResetDialog() {
        AppUtils.log(TAG, "reset the client; mContext= " + context, LogLevel.DEBUG);

        LayoutInflater factory = LayoutInflater.from(context);
        // Inflated without a parent; the dialog builder becomes its host.
        View view = factory.inflate(R.layout.settings_factoryreset, null);

        AppUtils.log(TAG, "about to show dialog", LogLevel.DEBUG);

        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setView(view);
        ad.setPositiveButton(android.R.string.ok, okListener);
        ad.setNegativeButton(android.R.string.cancel, cancelListener);
        ad.setOnKeyListener(keyListener);
        ad.setView(view);
        // Replaces any earlier dialog reference, so only the latest dialog stays reachable through
        // this field.
        dialog = ad.create();
        dialog.show();
        
    }
}
