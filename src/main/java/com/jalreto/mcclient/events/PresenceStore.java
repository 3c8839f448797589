/*
 * Queues SIP user URIs and sends one presence SUBSCRIBE per URI from a single background thread.
 * subscribe replaces the queue with PresenceManager's watched users and stores the round time in
 * SharedPreferences. setPresenceUri moves one URI to the front of the queue. The worker takes URIs
 * one at a time under the instance lock, sleeps while a hold set by waitForNotify is active, and
 * hands each URI to SipService. When the queue is empty the worker clears its own reference, so
 * the next call that queues URIs starts a new thread.
 */
package com.jalreto.mcclient.events;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;

import java.util.LinkedList;

/**
 * The presence subscriptions: sends one SUBSCRIBE per watched user on a worker thread, holding
 * back while a call is being set up (waitForNotify), and keeps the time of the last round
 * (stored), after which PresenceManager subscribes again (four hours).
 */
public final class PresenceStore implements Runnable {

	private static final String TAG = "PresenceStore";

	private static final String PREFS_NAME = "PresenceStore";

	private static final String KEY_LAST_SYNC = "last_sync";

	/** How long the SUBSCRIBEs wait after a call starts being set up. */
	private static final long CALL_SETUP_HOLD_MS = 5000L;

	/**
	 * Singleton; the context given to the first get call is the one kept until reset.
	 */
	private static PresenceStore instance;

	/**
	 * Loaded from preferences when the instance is built; static so that getLastSyncTime works
	 * without an instance.
	 */
	private static long lastSyncTime;

	/**
	 * Volatile because waitForNotify writes it from the caller's thread while the worker thread
	 * reads it.
	 */
	private static volatile long holdUntil;

	private final Context context;

	/** URIs still to subscribe to, in order. */
	private final LinkedList pending = new LinkedList();

	private Thread worker;

	private PresenceStore(Context context) {
		this.context = context;
		lastSyncTime = getPreferences().getLong(KEY_LAST_SYNC, 0L);
	}

	public static synchronized PresenceStore get(Context context) {
		if (instance == null) {
			instance = new PresenceStore(context);
		}
		return instance;
	}

	/** Drops the pending subscriptions and the instance (presence was shut down). */
	public static synchronized void reset() {
		if (instance != null) {
			instance.unsubscribe();
			instance = null;
		}
	}

	/** @return when the last round of subscriptions was sent, 0 if never */
	public static long getLastSyncTime() {
		return lastSyncTime;
	}

	/** A call is being set up: the SUBSCRIBEs still to send wait a while, so its signalling goes first. */
	public static void waitForNotify() {
		holdUntil = System.currentTimeMillis() + CALL_SETUP_HOLD_MS;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public final void save() {
		getPreferences().edit().putLong(KEY_LAST_SYNC, lastSyncTime).commit();
	}

	/** Subscribes to the presence of every user PresenceManager watches, for the given account. */
	public final synchronized void subscribe(String sipUser) {
		Logger.info(TAG, "subscribe() for " + sipUser);
		pending.clear();
		pending.addAll(PresenceManager.getInstance(context).getSubscribedUsers());
		// Stamped when the round is queued, not when its last SUBSCRIBE goes out.
		lastSyncTime = System.currentTimeMillis();
		save();
		startWorker();
	}

	/** Subscribes to the own presence URI first (BSS presence: the server keeps the own state). */
	public final synchronized void setPresenceUri(String uri) {
		// Removing first keeps a single copy, so a URI already queued moves to the front instead
		// of being sent twice.
		pending.remove(uri);
		pending.addFirst(uri);
		startWorker();
	}

	/** Stops sending the SUBSCRIBEs not sent yet. */
	public final synchronized void unsubscribe() {
		// A worker that is already sending finishes its current URI, then finds the queue empty
		// and ends.
		pending.clear();
	}

	public final synchronized boolean isSubscribePending() {
		return !pending.isEmpty();
	}

	private void startWorker() {
		// Called only from synchronized methods, and nextUser clears worker under the same lock,
		// so no two workers run at once.
		if (worker == null && !pending.isEmpty()) {
			worker = new Thread(this, "PresenceStore-Subscribe");
			worker.start();
		}
	}

	private synchronized String nextUser() {
		if (pending.isEmpty()) {
			// Cleared in the same locked step that finds the queue empty, so a URI queued right
			// after this starts a fresh worker instead of being missed.
			worker = null;
			return null;
		}
		return (String) pending.removeFirst();
	}

	@Override
	public final void run() {
		String user;
		while ((user = nextUser()) != null) {
			try {
				long wait;
				// Loops because waitForNotify may push holdUntil later during the sleep. For
				// example, a hold until t+5000 seen at t+1200 sleeps 3800 ms and then checks
				// again.
				while ((wait = holdUntil - System.currentTimeMillis()) > 0) {
					Thread.sleep(wait);
				}
				SipService service = SipService.getInstance();
				service.sipStackHelper.queueSubscribe(service.registrationStateMachine, null, user);
			} catch (Exception e) {
				Logger.logException(TAG, e);
			}
		}
	}
}
