/*
 * Only delegates to the writer. The number is fixed when the task is built, and false is passed
 * unchanged.
 */
package com.jalreto.mcclient.calllog;

/**
 * Removes the system call log entries of one number (suffix match).
 */
final class NumberCleanupTask implements Runnable {
	final CallLogWriter writer;
	final String number;

	NumberCleanupTask(CallLogWriter writer, String number) {
		this.writer = writer;
		this.number = number;
	}

	@Override
	public final void run() {
		writer.deleteCallLogs(number, false);
	}
}
