/*
 * Handles a switch change. It stores network mode 1 when checked or 0 when not and re-registers
 * through SipServiceWrapper. It then adds or removes the DrawerItem in the tab manager and finally
 * sets the voip_over_3g_toggle switch from the stored VoIPover3GEnabled flag.
 */
package com.jalreto.mcclient.gui;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.settings.SettingsStore;

final class Voip3GToggleListener implements CompoundButton.OnCheckedChangeListener {
  final MCClient client;
  final SharedPreferences preferences;
  final DrawerItem listener;

  Voip3GToggleListener(MCClient client, SharedPreferences preferences, DrawerItem listener) {
    this.client = client;
    this.preferences = preferences;
    this.listener = listener;
  }

  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      SettingsStore.setNetworkMode(client.getApplicationContext(), isChecked?1:0);
      SipServiceWrapper.getInstance().reregister();

      // This listener never writes VoIPover3GEnabled, so the switch below is reset to whatever was
      // saved, false if unset.
      boolean previous = preferences.getBoolean("VoIPover3GEnabled", false);
      // When checked but isVoipOver3gAllowed() is false, neither branch runs and the item view is
      // left as it was.
      if(isChecked && ClientSettings.isVoipOver3gAllowed()) {
          client.tabManager.bindSwitchItem(listener);
      }
      else if (!isChecked) {
          client.tabManager.removeItemView(listener);
      }
      client.tabManager.setSwitchChecked("voip_over_3g_toggle", previous);
  }
}
