/*
 * Posts each task to a Handler on the main looper, so it runs once on the UI thread after delayMs,
 * whichever thread calls runAfter.
 */
package com.jalreto.mcclient.service;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once on the main thread after a delay (the tasks touch views).
 */
public final class DelayedRunner {
	private final Handler handler = new Handler(Looper.getMainLooper());

	public final void runAfter(Runnable task, long delayMs) {
		handler.postDelayed(task, delayMs);
	}
}
