/*
 * A Runnable that scrolls the owner's featuresScroll view to its bottom with
 * fullScroll(FOCUS_DOWN). It reads that field when it runs, so the view must exist by then.
 */
package com.jalreto.mcclient.widget;

import android.view.View;

/**
 * Scrolls the widget panel down to the presence list once it has been laid out.
 */
final class ScrollToBottomTask implements Runnable {
	final WidgetFeatures owner;

	ScrollToBottomTask(WidgetFeatures owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.featuresScroll.fullScroll(View.FOCUS_DOWN);
	}
}
