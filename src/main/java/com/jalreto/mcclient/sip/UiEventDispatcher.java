/*
 * Posts events to a Handler on the main looper, so they run on the UI thread whichever thread
 * calls dispatch. One shared instance is created lazily. Anything that is not a Runnable is logged
 * as a warning and dropped.
 */
package com.jalreto.mcclient.sip;

import android.os.Handler;
import android.os.Looper;

import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

/**
 * Runs UI events (Runnables such as service.ui.ConnectionNotice) on the main thread.
 */
final class UiEventDispatcher {

	private static UiEventDispatcher instance;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Synchronized so that two threads calling at once cannot each create their own instance.
	 */
	static synchronized UiEventDispatcher getInstance() {
		if (instance == null) {
			instance = new UiEventDispatcher();
		}
		return instance;
	}

	void dispatch(Object event) {
		if (event instanceof Runnable) {
			handler.post((Runnable) event);
		} else {
			AppUtils.log("FmcUiEventDispatcher", "not a UI event: " + event, LogLevel.WARNING);
		}
	}
}
