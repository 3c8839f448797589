/*
 * A Runnable that asks DndStatusData to set DND to the opposite of WidgetFeatures.dndActive. It
 * flips that shared static flag only when setActivated returns true, so a failed request leaves
 * the panel's state as it was.
 */
package com.jalreto.mcclient.widget;

import com.jalreto.core.feature.dnd.DndStatusData;

/**
 * Switches DND over HTTPS from the widget panel, to the opposite of what the panel shows. Runs on
 * its own thread.
 */
final class DndToggleTask implements Runnable {
	final WidgetFeatures owner;

	DndToggleTask(WidgetFeatures owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		boolean enable = !WidgetFeatures.dndActive;
		if (DndStatusData.setActivated(enable)) {
			WidgetFeatures.dndActive = enable;
		}
	}
}
