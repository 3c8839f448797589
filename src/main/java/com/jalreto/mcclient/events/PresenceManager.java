package com.jalreto.mcclient.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.IBinder;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.service.CallActionListener;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.callstatus.CallSnapshot;
import com.jalreto.mcclient.sip.SipMessage;
import com.jalreto.util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Publishes the own presence state via SIP and keeps the presence states
 * of the contacts and buddies, notifying the registered presence listeners.
 */
@SuppressLint("UseSparseArrays")
public final class PresenceManager implements CallActionListener {

	/**
	 * Static lock guarding publishState; restart reads it under this lock to choose between a
	 * delayed and an immediate startup.
	 */
	private static final Object stateLock = new Object();
	private static final String TAG = "PresenceManager";

	private Timer publishTimer;
	private Timer subscribeTimer;
	private Timer subscribeNowTimer;
	Timer restartTimer;
	
	/** Time of the earliest scheduled subscribe, 0 if none is scheduled. */
	long subscribeTime = 0L;
	private long lostTime;
	
	/**
	 * Single instance, created by getInstance and cleared by destroy; the static entry points
	 * return quietly while it is null.
	 */
	private static PresenceManager instance;
	/** SIP contacts presence state per each contact ID. */
	private HashMap contactStates;
	/** Presence entries of the buddies' numbers. */
	private ArrayList buddyStates;
	/**
	 * Static list shared by every instance, so listeners survive destroy and a new getInstance.
	 */
	private static List listeners;
	private int publishState;
	int presenceState;
	String presenceUri;
	/** BSS presence URI. */
	private String bssUri;
	
	/** Tells if SIP account is registered. */
	private boolean registered = false;
	private boolean startupPending;
	private boolean subscribePending;
	private boolean publishPending;
	
	/** Tells if the contact list has been received. */
	private boolean contactsReady;
	/** Tells if BSS presence is used. */
	boolean usesBss;
	private boolean enabled;
	/** Tells if presence has been started. */
	boolean started;
	private boolean subscribed;
	private static String sipUser;
	final Context context;
	
	
	
	/** @param context if null, application context is set.	 */
	private PresenceManager(Context context) {
		Logger.debug(TAG, "ctor()");
		if (context == null) {
			this.context = AppUtils.getContext();
		}
		else {
			this.context = context;
		}
		
		// Settings are read through this.context, which falls back to the application context.
		enabled = ClientSettings.isImEnabledIn(this.context);
		if (!enabled) {
			usesBss = false;
			bssUri = null;
			presenceUri = null;
			Logger.info(TAG, "presence is disabled");
		} else {
			usesBss = ClientSettings.isPresenceUsesBss(this.context);
			if (usesBss) {
				bssUri = ClientSettings.getPresenceSimpleName(this.context);
				presenceState = 1;
			} else {
				bssUri = null;
				presenceState = ClientSettings.getLastImStatus(this.context);	
				// A stored status of 0 counts as none, so presence starts as online (1).
				if (presenceState == 0) {
					presenceState = 1;
				}
			}
			
			String username = ClientSettings.getSipUsername(this.context);
			// The URI is built before the username check, so an empty username yields a URI
			// starting with '@' while presence stays disabled.
			presenceUri = username + '@' + ClientSettings.getSipServerHost();
			if (AppUtils.isEmpty(username)) {
				enabled = false;
				Logger.info(TAG, "presence is disabled");
			}
			else {
				Logger.info(TAG, "presence is enabled - uses BSS? " + usesBss);
			}
		}
	}
	
	
	
	/** 
	 * Returns the state with the higher priority; on equal priority the new state wins. */
	private static int mergeState(int initialState, int newState) {
		// Priority per state: do not disturb 5, online 4, busy 3, unavailable 2, offline 1, any
		// other value 0. For example, merging busy (3) into online (4) keeps online, and merging
		// do not disturb (5) into online returns do not disturb.
		int initialLevel = 0;
		switch (initialState) {
		case 0:
			initialLevel = 0;
			break;
		case 1: // online
			initialLevel = 4;
			break;
		case 2: // busy
			initialLevel = 3;
			break;
		case 3: // do not disturb
			initialLevel = 5;
			break;
		case 4: // unavailable
			initialLevel = 2;
			break;				
		case 5: // offline
			initialLevel = 1;
			break;
		default:
		}
		
		int newLevel = 0;
		switch (newState) {
		case 1:
			newLevel = 4;
			break;
		case 2:
			newLevel = 3;
			break;
		case 3:
			newLevel = 5;
			break;
		case 4:
			newLevel = 2;
			break;				
		case 5:
			newLevel = 1;
			break;
		default:
		}
		
		// The comparison is <=, so the new state wins on equal level; since an unknown initial
		// state has level 0, the first merge always takes newState.
		return initialLevel <= newLevel? newState : initialState;
	}
	
	
	
	public static final synchronized PresenceManager getInstance(Context context) {
		if (instance == null) {
			instance = new PresenceManager(context);
		}
		return instance;
	}
	
	
	
	/**
	 * Schedules a presence SUBSCRIBE after half of the given expiry time.
	 */
	public static void scheduleSubscribe(int timeoutSec, boolean startSub) {
		// A timeout of 1 second or less would halve to 0 and is ignored.
		if (instance == null || timeoutSec <= 1) {
			return;
		}
		
		// Halving refreshes at mid-expiry: for an expiry of 3600 s the SUBSCRIBE runs after 1800
		// s.
		timeoutSec /= 2;
		if (instance.started) {
			long subTime = System.currentTimeMillis() + timeoutSec * 1000L;
			// The earlier time wins; a later request never replaces an already scheduled earlier
			// subscribe.
			if (instance.subscribeTime == 0 || subTime < instance.subscribeTime) {
				Logger.info(TAG, "scheduleSubscribe(" + timeoutSec + ")");
				instance.subscribeTime = subTime;
				if (startSub) {
					if (instance.subscribeNowTimer != null) {
						instance.subscribeNowTimer.cancel();
					}
					instance.subscribeNowTimer = new Timer();
					// The int product timeoutSec * 1000 overflows for timeouts above about 2147483
					// s, while subTime above uses long arithmetic.
					instance.subscribeNowTimer.schedule(new FirstSubscribeTask(instance), timeoutSec * 1000);					
				} else {
					if (instance.subscribeTimer != null) {
						instance.subscribeTimer.cancel();
					}				
					instance.subscribeTimer = new Timer();
					instance.subscribeTimer.schedule(new SubscribeTask(instance), timeoutSec * 1000);
				}
			}
		}
	}
	
	
	
	/** Adds the listener to the presence listeners unless it is already there. */
	public static void addListener(PresenceListener listener) {
		if (listeners == null) {
			// Adding and removing listeners happens without a lock, like notification does, so all
			// of them are expected on one thread.
			listeners = new ArrayList(3);
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	
	
	/**
	 * New presence state is received for the given user.
	 */
	public static void onPresenceStateReceived(String user, int state) {
		if (!AppUtils.isNotEmpty(user) || instance == null) {
			return;
		} 
		instance.handlePresenceState(user, state);
	}
	
	
	
	/**
	 * Handles the response to a presence PUBLISH of the given state; -1 resets the published state.
	 */
	public static void onPublishResponseReceived(boolean registered, int state) {
		if (instance == null) {
			return;
		}
		
		Logger.info(TAG, "onPublishResponseReceived(" + registered + ", " + state + ")");
		
		if (state == -1) {
			synchronized (stateLock) {
				// -1 marks the published state as reset; getState and getPublishedState report it
				// as online, and restart then starts immediately.
				instance.publishState = -1;
			}
		}
		else if (registered) {
			if (!instance.usesBss) {			
				instance.publishState = state;
				notifyListeners(instance.publishState);
			}
		}
		else {
			// revert status
			instance.presenceState = instance.publishState;
			notifyListeners(instance.publishState);
		}
	}
	
	
	
	/** @return true if presence state changes. */
	private boolean updateContactStates(List contacts) {
		
		boolean stateChanged = false;
		if (contacts == null || contacts.isEmpty()) {
			contactsReady = true;
		}
		else {
			HashMap newStates = new HashMap(contacts.size());

			// With no previous map, every contact that has a SIP URI gets a fresh entry, and this
			// always reports a change.
			if (this.contactStates == null || this.contactStates.isEmpty()) {
				Contact cnt;
				for (int i = 0, n = contacts.size(); i < n; ++i) {
					cnt = (Contact) contacts.get(i);
					if (cnt.getNumber() != null) {
						newStates.put(cnt.getId(), new PresenceEntry(cnt.getNumber(), cnt.getId()));
					}
				}
				stateChanged = true;
			}
			else {			
				Contact cnt;
				PresenceEntry prevState;
				for (int i = 0, n = contacts.size(); i < n; ++i) {
					cnt = (Contact) contacts.get(i);
					
					// check if there is a previous state, then reuse it, otherwise create new
					prevState = (PresenceEntry) this.contactStates.get(cnt.getId());
					// An entry is reused only if its URI is unchanged, which keeps the received
					// state. Dropped contacts are not reported as a change.
					if (prevState != null && prevState.getUri().equals(cnt.getNumber())) {
						newStates.put(cnt.getId(), prevState);
					} else if (cnt.getNumber() != null) {
						newStates.put(cnt.getId(), new PresenceEntry(cnt.getNumber(), cnt.getId()));
						stateChanged = true;
					}
				}
			}
			
			// The map is replaced as a whole, so contacts missing from the list lose their
			// entries.
			this.contactStates = newStates;
			contactsReady = true;
		}

		return stateChanged;
	}
	
	
	/** Schedule subscribe after timeoutSec. */
	private void scheduleSubscribeAfter(int timeoutSec, boolean startSub) {
		if (!started) {
			return;
		}
		
		long subTime = System.currentTimeMillis() + timeoutSec * 1000L;
		// This is the same earliest-wins rule as scheduleSubscribe, but without halving the
		// timeout.
		if (subscribeTime == 0 || subTime < subscribeTime) {
			Logger.info(TAG, "scheduleSubscribe(" + timeoutSec + ")");
			subscribeTime = subTime;
			if (startSub) {
				if (subscribeNowTimer != null) {
					subscribeNowTimer.cancel();
				}
				subscribeNowTimer = new Timer();
				subscribeNowTimer.schedule(new FirstSubscribeTask(this), timeoutSec * 1000);					
			} else {
				if (subscribeTimer != null) {
					subscribeTimer.cancel();
				}				
				subscribeTimer = new Timer();
				subscribeTimer.schedule(new SubscribeTask(this), timeoutSec * 1000);
			}
		}
	}
	
	
	/** Removes the listener from the presence listeners. */
	public static void removeListener(PresenceListener listener) {
		if (listeners == null || listeners.isEmpty()) {
			return;
		}
		listeners.remove(listener);
	}
	
	public static void setSipUser(String account) {
		sipUser = account;
	}

	
	
	/* Updates all contact and buddy entries with the given URI. */
	private void updateBuddyState(String uri, int state) {
		PresenceEntry entry;
		Iterator it;
		
		// SIP contacts presence state per each contact ID.
		if (this.contactStates != null && !this.contactStates.isEmpty()) {
			// One URI can appear in several contacts and several buddy numbers, and all of them
			// are updated.
			it = this.contactStates.values().iterator();
			while (it.hasNext()) {
				entry = (PresenceEntry) it.next();
				if (entry.getUri().equals(uri)) {
					entry.setState(state);
				}
			}
		}

		// buddy entries
		if (buddyStates != null && !buddyStates.isEmpty()) {
			it = buddyStates.iterator();
			while (it.hasNext()) {
				entry = (PresenceEntry) it.next();
				if (entry.getUri().equals(uri)) {
					entry.setState(state);
				}
			}
		}
	}

	
	
	private void handlePublishResponse(boolean registered, int state) {
		Logger.info(TAG, "onPublishResponseReceived(" + registered + ", " + state + ")");
		
		if (state == -1) {
			synchronized (stateLock) {
				publishState = -1;
			}
		}
		else if (registered) {
			if (!usesBss) {			
				publishState = state;
				notifyListeners(publishState);
			}
		}
		else {
			// revert status
			presenceState = publishState;
			notifyListeners(publishState);
		}
	}

	
	private boolean updateBuddyList(List buddies) {
		boolean changed = false;
		if (buddies == null || buddies.isEmpty()) {
			// An empty or null buddy list keeps the previous buddyStates unchanged, unlike
			// contacts, which are replaced.
			return changed;
		}

		ArrayList newStates = new ArrayList(buddies.size());
		
		if (buddyStates == null || buddyStates.isEmpty()) {
			Contact cnt;
			for (int i = 0, n = buddies.size(); i < n; ++i) {
				cnt = (Contact) buddies.get(i);
				List nlist = cnt.getVCard().getNumbers();
				for (int k = 0; k < nlist.size(); ++k) {
					String number = (String) nlist.get(k);
					if (AppUtils.isNotEmpty(number)) {
						newStates.add(new PresenceEntry(number, cnt.getId()));
					}
				}
			}
			changed = true;
		}
		else {
			Contact cnt;
			PresenceEntry prevState;
			for (int i = 0, n = buddies.size(); i < n; ++i) {
				cnt = (Contact) buddies.get(i);
				
				List nlist = cnt.getVCard().getNumbers();
				for (int k = 0; k < nlist.size(); ++k) {
					String number = (String) nlist.get(k);

					if (AppUtils.isNotEmpty(number)) {

						// check if there is a previous state, then reuse it, otherwise create new
						prevState = new PresenceEntry(number, cnt.getId());
						int index = buddyStates.indexOf(prevState);
						if (index != -1) {
							newStates.add(buddyStates.get(index));
						} else {
							newStates.add(prevState);
							changed = true;
						}
					}
				}
			}
		}
		
		buddyStates = newStates;
		return changed;
	}
	
	
	
	public static final synchronized void destroy() {
		// Shutdown runs only if presence has started; sipUser and the instance are cleared in
		// every case.
		if (instance != null && instance.started) {
			instance.shutdown();
			PresenceStore.reset();
		} else if (instance != null) {
			SipService.removeCallActionListener(instance);
			instance.startupPending = false;
			if (instance.restartTimer != null) {
				instance.restartTimer.cancel();
				instance.restartTimer = null;
			}
		}
		sipUser = null;
		instance = null;
	}
	
	
	
	/** Schedules a presence PUBLISH after half of the given expiry time. */
	public static void schedulePublish(int timeoutSec) {
		if (instance == null || timeoutSec <= 1) {
			return;
		}
		
		timeoutSec /= 2;
		if (instance.started) {
			Logger.info(TAG, "scheduldePublish(" + timeoutSec + ")");
			if (instance.publishTimer != null) {
				instance.publishTimer.cancel();
			}
			instance.publishTimer = new Timer();
			instance.publishTimer.schedule(new PublishTask(instance), timeoutSec * 1000);
		}
	}
	
	
	/** Schedule publish after timeoutSec. */
	private void schedulePublishAfter(int timeoutSec) {
		if (!started) {
			return;
		}
		
		Logger.info(TAG, "scheduldePublish(" + timeoutSec + ")");
		if (publishTimer != null) {
			publishTimer.cancel();
		}
		publishTimer = new Timer();
		publishTimer.schedule(new PublishTask(this), timeoutSec * 1000);
	}
	
	
	public static void stop() {
		if (instance == null) {
			return;
		}
		
		instance.stopSubscribing(); 
	}
	
	
	private void shutdown() {
		Logger.debug(TAG, "shutdown()");
		
		if (!enabled) {
			return;
		}

		try {
			SipService.getInstance();
			SipService.removeCallActionListener(this);
			// Before stopping, an offline NOTIFY is sent; IllegalStateException from SipService is
			// logged and shutdown goes on.
			SipService.getInstance().presenceSender.sendNotify(new SipMessage(5, 0), "closed","unknown","offline", sipUser, true);
		} catch (IllegalStateException e) {
			AppUtils.logException(TAG, "shutdown() - Exception occurred:", e);
		}
		
		presenceState = 1;
		registered = false;
		
		stopSubscribing();

		if (publishTimer != null) {
			publishTimer.cancel();
			publishTimer = null;
		}
		if (subscribeTimer != null) {
			subscribeTimer.cancel();
			subscribeTimer = null;
		}
		if (subscribeNowTimer != null) {
			subscribeNowTimer.cancel();
			subscribeNowTimer = null;
		}
		if (restartTimer != null) {
			restartTimer.cancel();
			restartTimer = null;
		}
		
		startupPending = false;
		subscribePending = false;
		publishPending = false;
		
		subscribeTime = 0L;

		
		started = false;
		subscribed = false;
		
		// save presence objects
		PresenceStore.get(context).save(); 
	}
	
	
	
	/** Subscribes to the presence of all known users when started, the contacts are ready
	 * and, with BSS presence, the own state has been received; postponed while not registered. */
	final void startSubscribing() {
		// With BSS, subscribing waits until the own state has come back (subscribed set in
		// handlePresenceState).
		if (!started || !contactsReady || (usesBss && !subscribed)) {
			String criteria = "started? " + started + ", contactsReady? " + contactsReady;
			if (usesBss) {
				criteria += ", subscribed? " + subscribed;
			}
			Logger.debug(TAG, "startSubscribing() - criteria not met: " + criteria);
			return;
		}
	    
		if (subscribeTimer != null) {
			subscribeTimer.cancel();
			subscribeTimer = null;
		}
		
		SipService sp = SipService.getInstance();
		if (sp == null || !registered) {
			Logger.info(TAG, "startSubscribing() - not registered -> postponed");
			// When onStateChanged sees registration recover, it retries a pending
			// subscribe.
			subscribePending = true;
		}
		else {
			Logger.debug(TAG, "startSubscribing()");
			subscribePending = false;
			PresenceStore.get(context).subscribe(sipUser);
			
			subscribed = true;	
		}
	}
	
	
	
	private void stopSubscribing() {
		if (started) {
			Logger.debug(TAG, "stopSubscribing()");
			PresenceStore.get(context).unsubscribe();
		}
	}
	
	
	
	/** @return true if no sync has been done yet or the last one is older than four hours. */
	private boolean isSubscriptionStale() {
		PresenceStore.get(context);
		long lastSyncTime = PresenceStore.getLastSyncTime();
		// 240 * 60 * 1000 ms is four hours.
		return lastSyncTime == 0L || System.currentTimeMillis() - lastSyncTime > 240 * 60 * 1000L;
	}
	
	
	/** Returns the BSS presence URI. */
	private String getBssUri() {
        return bssUri;
	}

	
	// API
	
	/**
	 * Returns the presence state of the contact, from its SIP entry or merged from its numbers. */
	public final int getContactState(long contactId, boolean SIP) {
		// Returns 0 (unknown) whenever presence has not started, is not registered, or the contact
		// ID is 0.
		if (!started || !registered || contactId == 0) {
			return 0;
		}

		if (SIP && this.contactStates != null) {
			PresenceEntry entry = (PresenceEntry) this.contactStates.get(contactId);
			if (entry != null) {
				return entry.getState();
			}
		} 
		else if (!SIP && buddyStates != null) {		
			// A contact with several numbers reports the highest-priority state among them, as
			// ranked by mergeState.
			int prevState = 0;
	        PresenceEntry entry;
	        for (int i = 0; i < buddyStates.size(); ++i) {
	        	entry = (PresenceEntry) buddyStates.get(i);
	        	if (entry.getContactId() == contactId) {
	        		int newState = entry.getState();
	            	prevState = mergeState(prevState, newState);
	        	}
	        }
	        
	        return prevState;
		}
		
		return 0;
	}

	

	// Implements CallActionListener
	
	@Override
	public final void onReset() {
	}

	
	@Override
	public final void onStateChanged(int state, String message) {
		if (!enabled) {
			return;
		}

		switch (state) {
		case 2 :
		case 14 :
			// recover is true only on a transition from unregistered to registered.
			boolean recover = !registered; 
			registered = true;
			if (startupPending) {
				startupPending = false;
				startup();
			}
			else if (started) {
				// registration was lost for more than a minute: restart presence
				if (lostTime > 0 && System.currentTimeMillis() - lostTime > 60000) {
					if (SipService.getContext() == null) {
						// This break leaves the switch before lostTime is reset, so the next
						// registration event still sees the old loss time.
						break;
					}
					restart();
				} else if (recover) {
					notifyUserChanged(null);
					notifyListeners(publishState);
					if (publishPending) {
						setPresenceState(presenceState);
					}
					if (subscribePending) {				
						startSubscribing();
					}
				}
			}
			
			lostTime = 0L;
			break;
		case 3 : 
		case 16 :
			if (registered) {
				registered = false;
				notifyUserChanged(null);
				// Listeners see offline (5) while registration is lost.
				notifyListeners(5);
				if (started) {
					// The pending flag is captured before unsubscribing so that recovery can
					// subscribe again.
					subscribePending = PresenceStore.get(context).isSubscribePending();
					stopSubscribing();
					lostTime = System.currentTimeMillis();
				}
			}
			break;
		default: 
		}
	}

	
	@Override
	public final void onEvent(CallSnapshot info) {
		// ignored
	}

	
	@Override
	public final void onText(String address) {
	}

	
	public final void onContactsReady(List contacts, List buddies) {
		if (!enabled) {
			return;
		}

		Logger.info(TAG, "contactsReady() - true");
		boolean stateChanged = updateContactStates(contacts);
		
		boolean stateChanged2 = updateBuddyList(buddies);
		stateChanged = stateChanged || stateChanged2;
		
		// Subscribes only on real changes, or when the last sync is missing or older than four
		// hours.
		if (isSubscriptionStale() || stateChanged) {
			startSubscribing();
		}
	}

	
	@Override
    public final void onFlag(boolean sipUsed) {
    }

    
    
    /**
     * Sets the presence state mapped from the given presence code.
     * @return the result of setPresenceState().
     */
	public final boolean setPresenceByCode(int code) {
		return setPresenceState(PresenceMapper.toSipState(code));
    }
    
    
	@Override
	public final IBinder asBinder() {
		return null;
	}
	
	
	@Override
	public final void onClear() {
		
	}
	
	
	/**
     * Sends PUBLISH, notifies listeners.
     * @return true if the state was published, or stored while not subscribed.
     */
    public final synchronized boolean setPresenceState(int state) {
        boolean success = true;
		Logger.debug(TAG, "setPresenceState()");
        // Before the first subscribe, a non-BSS state is only stored and counts as success. With
        // BSS it fails, because the own state comes from the server.
        if (subscribed) {
            try {
            	if (registered) {
					publishPending = false;
            		SipService.getInstance().presenceSender.sendPresenceState(state, sipUser);
					if (!usesBss) {
						// With BSS, the own state is not set locally; it arrives back through
						// handlePresenceState.
						presenceState = state;
						notifyListeners(presenceState);
					}
				} else {
					Logger.info(TAG, "setPresenceState() - not registered -> postponed");
					if (!usesBss) {
						presenceState = state;
					}
					publishPending = true;
					success = false;
				}
            } catch (Exception e) {
            	AppUtils.logException(TAG, "Exception while trying to set the presence state:", e);
            	success = false;
            }
        } else if (!usesBss) {
			presenceState = state;
        } else {
        	success = false;
        }
        
        return success;
    }
    
    
    
    /**
	 * Starts presence; postponed while the SipService is not available or not registered.
	 */
	public final void startup() {
		Logger.debug(TAG, "startup() - isActive?" + enabled);
		if (!enabled) {
			return;
		}

		// do not start while a restart is scheduled
		if (restartTimer != null) {
			return;
		}
		
		if (SipService.getContext() == null) {
			Logger.info(TAG, "startup() - SipService not available -> postponed");
			startupPending = true;
		} 
		else {
			SipService.getInstance();
			SipService.addCallActionListener(this);
			SipService.getInstance();
			registered = SipService.isRegistered();

			if (registered) {
				startupPending = false;
				
				subscribed = false;
				if (usesBss) {
					if (subscribeNowTimer != null) {
						subscribeNowTimer.cancel();
						subscribeNowTimer = null;
					}
					PresenceStore.get(context).setPresenceUri(presenceUri);
				}
				
				started = true;
				// The account is read again on every start, as restart may follow a new one.
				setSipUser(ClientSettings.getSipUsername(context));
				startSubscribing();
			}
			else {
				Logger.info(TAG, "startup() - not registered -> postponed");
				startupPending = true;
			}
		}
	}
	
	
	
	/**
     * Calls shutdown, reloads the settings and starts again, delayed unless the published state was reset.
     */
	public final void restart() {
		Logger.debug(TAG, "restart()");
		shutdown();
		
		enabled = ClientSettings.isImEnabledIn(context);
		if (!enabled) {
			usesBss = false;
			bssUri = null;
			presenceUri = null;
			Logger.debug(TAG, "presence is disabled");
		} else {
			usesBss = ClientSettings.isPresenceUsesBss(context);
			if (usesBss) {
				bssUri = ClientSettings.getPresenceSimpleName(context);
				presenceState = 1;
			} else {
				bssUri = null;
				presenceState = ClientSettings.getLastImStatus(context);	
				if (presenceState == 0) {
					presenceState = 1;
				}
			}
			
			String username = ClientSettings.getSipUsername(context);
			presenceUri = username + '@' + ClientSettings.getSipServerHost();
			if (AppUtils.isEmpty(username)) {
				enabled = false;
				Logger.debug(TAG, "presence is disabled");
			}
			else {
				Logger.debug(TAG, "presence is enabled - uses BSS? " + usesBss);
			}
		}
		
		synchronized (stateLock) {
			// If a publish is still active, waiting 10000 ms (10 s) before restarting lets it run
			// out; after a reset the restart happens immediately.
			if (publishState != -1) {
				restartTimer = new Timer();
				restartTimer.schedule(new RestartTask(this), 10000);
			} else {
				startup();
			}
		}
    }
    
	/**
	 * Returns the published state, offline while not registered. */
	public final int getPublishedState() {
		// Offline (5) while unregistered; online (1) while the published state is reset.
		return registered? (publishState == -1? 1 : publishState) : 5;
	}	

	

	/** Returns the published state, online if it was reset. */
	protected final int getState() {
		return publishState == -1?	1 : publishState;
	}
	
	
	
	private static void notifyUserChanged(String sipUri) {
		if (listeners == null || listeners.isEmpty()) {
			return;
		}
		
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((PresenceListener) it.next()).onUserChanged(sipUri);
		}
	}
	
	
	
	private static void notifyListeners(int state) {
		if (listeners == null || listeners.isEmpty()) {
			return;
		}
		
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((PresenceListener) it.next()).onPresenceChanged(state);
		}
	}

	
	
	/** Handles a received presence state: the own URI updates the own state,
	 * any other URI the state of the matching contacts and buddies. */
	private void handlePresenceState(String account, int state) {
		Logger.debug(TAG, "onPresenceStateReceived() - user='" + account + "', state=" + state);
		if (AppUtils.isNotEmpty(presenceUri) && presenceUri.equals(account)) {
			presenceState = state;
			
			if (usesBss) {
				// The first own state under BSS starts the subscriptions; until then presenceState
				// is forced to online.
				if (!subscribed) {
					synchronized (this) {
						presenceState = 1;
						subscribed = true;
						startSubscribing();
					}
				} else {
					publishState = state;
				}
				if (AppUtils.isNotEmpty(bssUri)) {
					updateBuddyState(bssUri, state);
				}
			}

			notifyListeners(state);
		} else {
			updateBuddyState(account, state);
			notifyUserChanged(account);
		}
	}
	
	
	
	protected final Collection getSubscribedUsers() {
		ArrayList users = new ArrayList(20);

		PresenceEntry entry;
		String uri;
		if (this.contactStates != null) {
			Iterator it = this.contactStates.values().iterator();
			while (it.hasNext()) {
				entry = (PresenceEntry) it.next();
				uri = entry.getUri();
				// URIs are de-duplicated with a linear contains, and the own URI is left out.
				if (!users.contains(uri) && !uri.equals(presenceUri)) {
					users.add(uri);
				}
			}
		}
		if (this.buddyStates != null) {
			Iterator it = this.buddyStates.iterator();
			while (it.hasNext()) {
				entry = (PresenceEntry) it.next();
				uri = entry.getUri();
				if (!users.contains(uri) && !uri.equals(presenceUri)) {
					users.add(uri);
				}
			}
		}
		return users;
	}
	
}
