/*
 * Stores all instant messages in one SQLite table keyed by the peer's SIP URI, opened lazily in
 * the current application's context. Sending writes the message as read and then queues a SIP
 * MESSAGE; receiving writes it as unread unless that peer's conversation is on screen. Every
 * change that can alter the unread count recounts it from the table and passes that number to
 * every listener and to the notification, while changes to a conversation also send onPeerChanged.
 */
package com.jalreto.mcclient.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.util.AppUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Instant messages: sends them with SIP MESSAGE, keeps the sent and received ones in the
 * message store (one table: _id, user_id = the peer's SIP URI, time in ms, incoming 0/1,
 * content, read 0/1), counts the unread ones and tells the listeners and the notification.
 */
public final class MessageService {

	private static final String TAG = "MessageService";

	private static final String TABLE = "messages";

	/**
	 * Copy-on-write list, so listeners may add or remove themselves while being notified.
	 */
	private static final List listeners = new CopyOnWriteArrayList();

	/** The peer whose conversation is on screen; its messages arrive read. */
	private static volatile String activePeer = "";

	/**
	 * Opened on first use by getDatabase and reopened when the application context changes.
	 */
	private static SQLiteDatabase database;

	/** The application the store was opened for (a new one opens its own store). */
	private static Context databaseContext;

	public MessageService() {
	}

	private static synchronized SQLiteDatabase getDatabase() {
		// Compared by identity: a different application context opens the store again under that
		// context.
		if (database == null || databaseContext != AppUtils.getContext()) {
			databaseContext = AppUtils.getContext();
			database = databaseContext.openOrCreateDatabase("messages.db", Context.MODE_PRIVATE, null);
			// Creates the table on first open and leaves an existing one untouched.
			database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " user_id TEXT, time INTEGER, incoming INTEGER, content TEXT, read INTEGER)");
		}
		return database;
	}

	private static void store(String userId, boolean incoming, String content, boolean read) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		// The time is the local clock when the row is stored, not when the peer sent the message.
		values.put("time", Long.valueOf(System.currentTimeMillis()));
		values.put("incoming", Integer.valueOf(incoming ? 1 : 0));
		values.put("content", content);
		values.put("read", Integer.valueOf(read ? 1 : 0));
		getDatabase().insert(TABLE, null, values);
	}

	/** Sends the text to the peer (SIP URI) and keeps it in the conversation. */
	public final void sendMessage(String text, String uri) {
		Logger.info(TAG, "sendMessage() to " + uri);
		// Stored as read, so sent messages never count as unread, and stored before sending is
		// queued.
		store(uri, false, text, true);
		SipService service = SipService.getInstance();
		service.sipStackHelper.queueInstantMessage(service.registrationStateMachine, null, uri, text);
		// Only the conversation changed; the unread count cannot have moved, so it is not
		// recounted.
		notifyPeerChanged(uri);
	}

	/** The conversation with the peer has been seen. */
	public final void markRead(String uri) {
		ContentValues values = new ContentValues();
		values.put("read", Integer.valueOf(1));
		// Only unread rows match, so a positive row count means the unread total really changed.
		if (getDatabase().update(TABLE, values, "user_id = ? AND read = 0", new String[] { uri }) > 0) {
			notifyUnreadChanged();
		}
	}

	/** A message came in: keeps it and tells the listeners and the notification. */
	public static void notifyListeners(InstantMessage message) {
		String sender = message.getSender();
		Logger.info(TAG, "message from " + sender);
		// A message for the conversation on screen is stored as already read and does not raise
		// the count.
		store(sender, true, message.getBody(), sender.equals(activePeer));
		notifyPeerChanged(sender);
		notifyUnreadChanged();
	}

	public static int countUnread() {
		Cursor cursor = getDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE read = 0", null);
		try {
			// COUNT(*) always yields one row; the 0 covers an empty cursor, and the cursor is
			// closed on every path.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/** The messages exchanged with the peer, oldest first. */
	public static Cursor queryConversation(String userId) {
		// Ordered by time, with _id breaking ties, so messages stored in the same millisecond keep
		// their insertion order.
		return getDatabase().query(TABLE, new String[] { "_id", "incoming", "time", "content" },
				"user_id = ?", new String[] { userId }, null, null, "time, _id");
	}

	/** The latest message of each conversation, newest first. */
	public static Cursor queryRecent() {
		// The highest _id per user is that conversation's newest stored row, since ids grow with
		// each insert.
		return getDatabase().rawQuery("SELECT _id, user_id, time, incoming, content, read FROM " + TABLE
				+ " WHERE _id IN (SELECT MAX(_id) FROM " + TABLE + " GROUP BY user_id) ORDER BY time DESC", null);
	}

	public static void deleteConversation(String userId) {
		getDatabase().delete(TABLE, "user_id = ?", new String[] { userId });
		notifyPeerChanged(userId);
		notifyUnreadChanged();
	}

	public static void deleteAll() {
		getDatabase().delete(TABLE, null, null);
		// No onPeerChanged is sent here; listeners learn of the wipe only through the new unread
		// count.
		notifyUnreadChanged();
	}

	public static void addListener(MessageListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(MessageListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Set to the peer whose conversation is shown; "" is the initial value.
	 */
	public static void setActivePeer(String peer) {
		activePeer = peer;
	}

	private static void notifyPeerChanged(String peer) {
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((MessageListener) it.next()).onPeerChanged(peer);
		}
	}

	private static void notifyUnreadChanged() {
		// Counted once, so every listener and the notification see the same number.
		int count = countUnread();
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((MessageListener) it.next()).onUnreadChanged(count);
		}
		new Notifier(AppUtils.getContext()).refreshUnreadMessages(count);
	}
}
