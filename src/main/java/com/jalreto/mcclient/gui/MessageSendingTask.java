/*
 * Runs on the thread started by ToggleTaskListener: it toggles the owner's DndStatusData, then
 * posts message 5, the same code the notifier listener sends after DND changes.
 */
package com.jalreto.mcclient.gui;

import android.os.Message;

import com.jalreto.util.AppUtils;

final class MessageSendingTask implements Runnable {
  final ToggleTaskListener owner;

  MessageSendingTask(ToggleTaskListener owner) {
    this.owner = owner;
  }

  public final void run() {
    owner.worker.toggle();
    AppUtils.trace();
    Message m = new Message();
    m.what = 5;
    owner.client.uiHandler.sendMessage(m);
  }

}
