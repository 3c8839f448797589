/*
 * Enum whose constants each carry an android.util.Log priority, read back through getPriority. The
 * mapping comes from the constructor argument, not the constant name, as WARNING shows by holding
 * Log.WARN.
 */
package com.jalreto.util;

import android.util.Log;
import com.jalreto.mcclient.service.Logger;

/**
 * Level of one log line, given to AppUtils.log and Logger.log; each maps to the android.util.Log
 * priority of the same name.
 */
public enum LogLevel {
	VERBOSE(Log.VERBOSE),
	DEBUG(Log.DEBUG),
	INFO(Log.INFO),
	WARNING(Log.WARN),
	ERROR(Log.ERROR);

	private final int priority;

	LogLevel(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}
}
