/*
 * Handler that turns messages from other threads into changes of the DND row. Each message code
 * reads client.tabManager, so all of them run on the thread this handler was created on.
 */
package com.jalreto.mcclient.gui;

import android.os.Handler;
import android.os.Message;

import com.jalreto.core.feature.dnd.DndStatusData;

/**
 * Carries the updates of the drawer's DND row to the UI thread. Created on the main thread with
 * the activity; the firmware-tampering alert is posted to it as well.
 */
final class UiHandler extends Handler {
	final MCClient client;

	UiHandler(MCClient client) {
		this.client = client;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Messages that arrive while there is no tab manager are dropped, not queued again.
		if (client.tabManager == null) {
			return;
		}
		switch (msg.what) {
		case 5:
			// A DND toggle finished (or a refresh was asked for): show the stored state.
			client.tabManager.setSwitchChecked(MCClient.TAB_DND_TOGGLE, new DndStatusData().isActivated());
			client.updateStatusValues();
			break;
		case 6:
			// Whether the DND row can be used now (see MCClient.handleSipState).
			client.tabManager.setSwitchEnabled(MCClient.TAB_DND_TOGGLE, ((Boolean) msg.obj).booleanValue());
			break;
		case 7:
			// The feature list was read again: the DND row follows the presence of the DND feature.
			if (((Boolean) msg.obj).booleanValue()) {
				client.updateDndTab();
			}
			else {
				client.tabManager.removeItem(MCClient.TAB_DND_TOGGLE);
			}
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
