/*
 * A TimerTask whose every run logs and asks LcrTable for an LCR download.
 */
package com.jalreto.mcclient.service;

import com.jalreto.util.AppUtils;
import com.jalreto.util.LcrTable;

import java.util.TimerTask;

/**
 * The periodic LCR table download (every LcrSettings download interval days).
 */
final class LcrRefreshTask extends TimerTask {
	final LcrRefresher refresher;

	LcrRefreshTask(LcrRefresher refresher) {
		this.refresher = refresher;
	}

	@Override
	public void run() {
		Logger.log("LcrRefresher", "periodic LCR download");
		// Runs on the Timer's thread and looks up the application context on each run.
		LcrTable.downloadLcrAsync(AppUtils.getContext(), false);
	}
}
