/*
 * Reacts to a switch change by starting a new thread that runs MessageSendingTask. That task
 * toggles the DndStatusData and then messages the client's uiHandler, and the isChecked value
 * itself is never read.
 */
package com.jalreto.mcclient.gui;

import android.widget.CompoundButton;

import com.jalreto.core.feature.dnd.DndStatusData;

final class ToggleTaskListener implements CompoundButton.OnCheckedChangeListener {
  final MCClient client;
  final DndStatusData worker;

  ToggleTaskListener(MCClient client, DndStatusData worker) {
    this.client = client;
    this.worker = worker;
  }

  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Do the toggle work on a background thread:
    Thread t = new Thread(new MessageSendingTask(this));
    t.start();
  }

}
