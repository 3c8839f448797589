/*
 * Handles a dialog button press, and since which is ignored every button behaves the same. It
 * cancels the dialog, records the request flag in the given preferences, then asks AppUtils to
 * request the exemption for the client.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.jalreto.util.AppUtils;

final class BatteryOptimizationDialogListener implements DialogInterface.OnClickListener {
  final MCClient client;
  final SharedPreferences preferences;
  
  BatteryOptimizationDialogListener(MCClient client, SharedPreferences preferences) {
    this.client = client;
    this.preferences = preferences;
  }

  public final void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
    // Stop the user from being asked again:
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("IgnoreAndroidBatteryOptimizationsRequested", true);
    // commit() writes synchronously, so the flag is stored before the request call below starts.
    editor.commit();
    AppUtils.requestBatteryOptimizationIgnore(client);
  }

}
