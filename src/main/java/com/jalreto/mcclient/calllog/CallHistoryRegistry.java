/*
 * A process-wide SQLiteOpenHelper singleton that stores and queries the app's call history,
 * recreated whenever a different application context is passed. The writers are insert(),
 * markMissedRead() and deleteAll(). Only insert() notifies listeners, after its write attempt. All
 * missed-call queries use MISSED_UNREAD bound to CallLog.Calls.MISSED_TYPE, so "unread" always
 * means missed calls not yet marked seen.
 */
package com.jalreto.mcclient.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog.Calls;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's own call history: a table "calls" in the database "callhistory.db", newest first.
 * Registered RefreshListeners hear of every added call.
 */
public final class CallHistoryRegistry extends SQLiteOpenHelper {
	private static final String TAG = "CallHistoryRegistry";
	private static final String DATABASE = "callhistory.db";
	private static final String TABLE = "calls";
	/**
	 * Order matters: getEntries() reads cursor columns by index in this order into the
	 * CallLogEntry constructor.
	 */
	private static final String[] COLUMNS = { "_id", "number", "name", "date", "duration", "type", "phone_type", "unread" };
	/**
	 * The single ? is always bound to Calls.MISSED_TYPE as text.
	 */
	private static final String MISSED_UNREAD = "type = ? AND unread = 1";

	private static CallHistoryRegistry instance;
	/**
	 * Copy-on-write, so listeners can register or unregister while insert() iterates; the
	 * iteration works on a snapshot.
	 */
	private static final List listeners = new CopyOnWriteArrayList();

	private final Context application;

	private CallHistoryRegistry(Context context) {
		super(context.getApplicationContext(), DATABASE, null, 1);
		application = context.getApplicationContext();
	}

	/** The history of the application the context belongs to. */
	public static synchronized CallHistoryRegistry getInstance(Context context) {
		// Compared by identity. Contexts of the same application share one helper, and another
		// application context replaces it.
		if (instance == null || instance.application != context.getApplicationContext()) {
			instance = new CallHistoryRegistry(context);
		}
		return instance;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, date INTEGER,"
				+ " duration INTEGER, type INTEGER, phone_type INTEGER, unread INTEGER)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static void register(RefreshListener listener) {
		listeners.add(listener);
	}

	public static void unregister(RefreshListener listener) {
		listeners.remove(listener);
	}

	/** Adds a call and tells the listeners; false when it could not be stored. */
	static boolean insert(Context context, CallLogEntry entry) {
		ContentValues values = new ContentValues();
		values.put("number", entry.number);
		values.put("name", entry.name);
		values.put("date", entry.date);
		values.put("duration", entry.duration);
		values.put("type", entry.callType);
		values.put("phone_type", entry.phoneType);
		values.put("unread", entry.unread ? 1 : 0);
		boolean stored;
		try {
			// SQLiteDatabase.insert returns -1 on failure instead of throwing. An exception, for
			// example when the database cannot be opened, returns false before any listener is
			// told.
			stored = getInstance(context).getWritableDatabase().insert(TABLE, null, values) != -1;
		} catch (Exception e) {
			AppUtils.logException(TAG, "insert failed", e);
			return false;
		}
		// Listeners are reset even when the insert returned -1, so they may reload an unchanged
		// history.
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			((RefreshListener) iter.next()).reset();
		}
		return stored;
	}

	/** The calls of one type (CallLog.Calls.*_TYPE), or all calls for 0, newest first. */
	final List getEntries(int callType) {
		List entries = new ArrayList();
		// 0 means no filter. Any other value is bound as text to "type = ?"; for example, 3
		// returns only missed calls, newest first.
		Cursor c = callType == 0
				? getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "date DESC")
				: getReadableDatabase().query(TABLE, COLUMNS, "type = ?", new String[] { String.valueOf(callType) }, null, null, "date DESC");
		try {
			while (c.moveToNext()) {
				entries.add(new CallLogEntry(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4),
						c.getInt(5), c.getInt(6), c.getInt(7) != 0));
			}
		} finally {
			c.close();
		}
		return entries;
	}

	final void markMissedRead() {
		ContentValues values = new ContentValues();
		values.put("unread", 0);
		// Only missed rows with unread = 1 change. Other call types keep their unread flag.
		getWritableDatabase().update(TABLE, values, MISSED_UNREAD, new String[] { String.valueOf(Calls.MISSED_TYPE) });
	}

	final void deleteAll() {
		int deleted = getWritableDatabase().delete(TABLE, null, null);
		Logger.info(TAG, deleted + " calls deleted");
	}

	public final int getMissedCallCount() {
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "_id" }, MISSED_UNREAD,
				new String[] { String.valueOf(Calls.MISSED_TYPE) }, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** The count of unseen missed calls that a missed call about to be added makes. */
	final int nextNotificationId() {
		// For example, with 2 unseen missed calls stored, the next missed call gets 3. The count
		// is only right before that call is inserted.
		return getMissedCallCount() + 1;
	}

	/** Name, else number, of the newest unseen missed call; null when there is none. */
	public final String getLastMissedCall() {
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "name", "number" }, MISSED_UNREAD,
				new String[] { String.valueOf(Calls.MISSED_TYPE) }, null, null, "date DESC", "1");
		try {
			if (!c.moveToFirst()) return null;
			// Falls back to the number when the name is null or empty.
			return AppUtils.isNotEmpty(c.getString(0)) ? c.getString(0) : c.getString(1);
		} finally {
			c.close();
		}
	}

	/** Number of the newest outgoing call, null when there is none. */
	public static String getLastDialedNumber(Context context) {
		// Static, so it can be called without an instance, but it still goes through getInstance()
		// and shares the singleton.
		Cursor c = getInstance(context).getReadableDatabase().query(TABLE, new String[] { "number" }, "type = ?",
				new String[] { String.valueOf(Calls.OUTGOING_TYPE) }, null, null, "date DESC", "1");
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
