/*
 * Saves a switch's state under the VoIPover3GEnabled key and then re-registers through
 * SipServiceWrapper.
 */
package com.jalreto.mcclient.gui;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class VoipOver3GPrefListener implements CompoundButton.OnCheckedChangeListener {
  final MCClient client;
  final SharedPreferences preferences;

  VoipOver3GPrefListener(MCClient client, SharedPreferences preferences) {
    this.client = client;
    this.preferences = preferences;
  }

  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("VoIPover3GEnabled", isChecked);
    // commit() is synchronous, so the new value is stored before reregister() runs, and
    // Voip3GToggleListener reads this same key back.
    editor.commit();
    SipServiceWrapper.getInstance().reregister();
  }
}
