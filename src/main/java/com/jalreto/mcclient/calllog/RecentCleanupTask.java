/*
 * Copies the writer's callNumber and callback flag when built, so later changes on the writer do
 * not reach a queued task. The query, delete and insert all run while holding CallLogWriter.lock.
 * Any exception is logged rather than thrown, and the cursor is always closed.
 */
package com.jalreto.mcclient.calllog;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog.Calls;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

/**
 * After a call routed over the cellular network: the newest system call log entry, if it is recent
 * and was made for the helper number (call-through, feature access, MTC, ...) or is the PBX's
 * callback, is replaced by one for the number the user meant (a callback as an outgoing call);
 * without that number it is only removed.
 */
final class RecentCleanupTask implements Runnable {
	final CallLogWriter writer;
	final String number;
	final boolean callback;

	RecentCleanupTask(CallLogWriter writer) {
		this.writer = writer;
		this.number = writer.callNumber;
		this.callback = writer.callback;
	}

	@Override
	public final void run() {
		ContentResolver resolver = writer.context.getContentResolver();
		Cursor c = null;
		try {
			synchronized (CallLogWriter.lock) {
				c = resolver.query(Calls.CONTENT_URI, new String[] { Calls._ID, Calls.NUMBER, Calls.TYPE, Calls.DURATION,
						Calls.DATE, Calls.CACHED_NAME }, null, null, Calls.DATE + " DESC");
				// Only the newest entry is considered. It is left alone when it is not recent, or
				// when it is neither a callback nor a match for the number.
				if (c == null || !c.moveToFirst() || !CallLogWriter.isRecentCall(c.getLong(4))
						|| !(callback || CallLogWriter.matchesCleanUpNumber(c.getString(1), number))) {
					return;
				}
				resolver.delete(Calls.CONTENT_URI, Calls._ID + " = ?", new String[] { c.getString(0) });
				// Without a number to put in, the entry is only deleted.
				if (AppUtils.isNotEmpty(number)) {
					int type = c.getInt(2);
					// A missed entry stays missed, and other entries keep their type except a
					// callback, which becomes outgoing. For example, a 60-second incoming callback
					// is stored as a 60-second outgoing call with the same date and cached name.
					resolver.insert(Calls.CONTENT_URI, type == Calls.MISSED_TYPE
							? CallLogWriter.buildMissedCallValues(c.getString(5), number, c.getLong(4))
							: CallLogWriter.buildCallValues(c.getString(5), number, callback ? Calls.OUTGOING_TYPE : type, c.getInt(3), c.getLong(4)));
				}
				Logger.info("CallLogWriter", "system call log entry of " + c.getString(1) + " replaced by " + number);
			}
		} catch (Exception e) {
			AppUtils.logException("CallLogWriter", "fixing the system call log failed", e);
		} finally {
			if (c != null) c.close();
		}
	}
}
