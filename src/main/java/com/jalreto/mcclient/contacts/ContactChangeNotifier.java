/*
 * Keeps the favourite slots as one lazily created singleton that reads them from the settings
 * store when it is built and writes them back on saveFavorites. Callers change a slot with
 * setFavorite, then call saveFavorites, which serialises the whole list and tells every listener
 * that both lists changed. The presence list is not stored separately: it is computed on each
 * request from the slots that are not EMPTY. stopObserving drops the singleton but keeps the
 * static listener list, so the next getInstance reloads the slots while existing listeners stay
 * registered.
 */
package com.jalreto.mcclient.contacts;

import android.content.Context;
import android.util.Base64;

import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The favourites store: the six slots of the favourites screen (an EMPTY contact marks a free
 * slot), kept serialised under "ContactsSettings"/"favorites" (so a factory reset clears them), and
 * the presence favourites, the used slots, whose presence is watched by their numbers. Listeners
 * hear when the lists change.
 */
public final class ContactChangeNotifier {
	private static final String TAG = "ContactChangeNotifier";
	private static final String FAVORITES_KEY = "favorites";
	private static final int FAVORITES_COUNT = 6;

	/**
	 * Created by getInstance and set back to null by stopObserving; a later getInstance builds a
	 * new instance and reads the slots again.
	 */
	private static ContactChangeNotifier instance;
	/**
	 * Static so registrations survive stopObserving; the copy-on-write list lets a listener remove
	 * itself while being notified, as FavoritesLoadedListener does, without breaking the
	 * iteration.
	 */
	private static final List listeners = new CopyOnWriteArrayList();

	private final Context context;
	private ArrayList favorites;

	private ContactChangeNotifier(Context context) {
		// The application context is kept, so the long-lived singleton does not hold on to the
		// activity that created it.
		this.context = context.getApplicationContext();
		load();
	}

	/**
	 * Synchronized together with stopObserving, so creating and dropping the singleton cannot
	 * interleave.
	 */
	public static synchronized ContactChangeNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new ContactChangeNotifier(context);
		}
		return instance;
	}

	/** Both lists are read together when the store is created. */
	public static boolean isLoaded(ContactChange change) {
		// The answer depends only on whether the singleton exists, because the constructor has
		// read both lists before getInstance hands it out.
		return instance != null;
	}

	public static void addListener(ContactChangeListener listener) {
		// The contains check keeps a listener from being registered twice and so from being called
		// twice per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(ContactChangeListener listener) {
		listeners.remove(listener);
	}

	/** Tells the listeners that both lists changed. */
	public static void notifyChanged() {
		// Every listener hears FAVORITES first and then FAVORITES_PRESENCE before the next
		// listener is called.
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			ContactChangeListener listener = (ContactChangeListener) iter.next();
			listener.onContactsChanged(ContactChange.FAVORITES);
			listener.onContactsChanged(ContactChange.FAVORITES_PRESENCE);
		}
	}

	/** Drops the store (the service ends); the listeners see the lists cleared. */
	public static synchronized void stopObserving() {
		// The instance is cleared before the listeners run, so isLoaded already returns false
		// inside onContactsCleared.
		instance = null;
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			ContactChangeListener listener = (ContactChangeListener) iter.next();
			listener.onContactsCleared(ContactChange.FAVORITES);
			listener.onContactsCleared(ContactChange.FAVORITES_PRESENCE);
		}
	}

	/** FAVORITES: the six slots; FAVORITES_PRESENCE: the slots in use. */
	public final List getContactsByType(ContactChange change) {
		if (change == ContactChange.FAVORITES) {
			// The stored list itself is returned, not a copy; it holds at least six entries, EMPTY
			// slots included.
			return favorites;
		}
		// A new list is built on each call; for example, slots [A, EMPTY, B, EMPTY, EMPTY, C] give
		// [A, B, C], in slot order.
		ArrayList used = new ArrayList();
		for (Iterator iter = favorites.iterator(); iter.hasNext();) {
			Contact contact = (Contact) iter.next();
			if (contact.getType() != EntryType.EMPTY) {
				used.add(contact);
			}
		}
		return used;
	}

	public final Contact getContactById(long id) {
		for (Iterator iter = favorites.iterator(); iter.hasNext();) {
			Contact contact = (Contact) iter.next();
			// EMPTY slots are skipped so that they never match an id; the first matching slot
			// wins, and null means no used slot has the id.
			if (contact.getType() != EntryType.EMPTY && contact.getId() == id) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * Puts a contact into a slot; a local contact is kept with all its numbers, so that its
	 * presence can be watched by them. saveFavorites() stores the slots.
	 */
	public final void setFavorite(int index, Contact contact) {
		// A local contact is replaced by a new Contact carrying its accumulated vCard; other types
		// are stored exactly as passed.
		if (contact.getType() == EntryType.LOCAL) {
			contact = new Contact(contact.getName(), EntryType.LOCAL, contact.getId(),
					ContactsHandler.getAccumulatedVCard(contact, context), contact.getShortName(), contact.getNumber());
		}
		// The index must lie within the list (0 to 5 after load), or the list throws
		// IndexOutOfBoundsException; the change stays in memory until saveFavorites.
		favorites.set(index, contact);
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			((ContactChangeListener) iter.next()).onContactAdded(ContactChange.FAVORITES);
		}
	}

	public final void saveFavorites() {
		try {
			// The whole list goes through Java serialisation, so every Contact in it must be
			// serialisable; any failure is logged and leaves the stored value unchanged.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(favorites);
			out.close();
			// NO_WRAP keeps the Base64 text on one line; load decodes it with the same flag.
			SettingsStore.putString(context, SettingsStore.CONTACTS_SETTINGS, FAVORITES_KEY,
					Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
		} catch (Exception e) {
			AppUtils.logException(TAG, "saveFavorites() failed", e);
		}
		// Listeners are told even when saving failed, because the in-memory slots did change.
		notifyChanged();
	}

	/** Reads the slots again (after a factory reset they are all empty). */
	public final void refresh() {
		load();
		notifyChanged();
	}

	private void load() {
		// Reset first, so a value that cannot be read ends in a fresh list rather than keeping the
		// previous slots.
		favorites = null;
		// The default "" means nothing was ever stored, and the read is skipped.
		String stored = SettingsStore.getValue(context, SettingsStore.CONTACTS_SETTINGS, FAVORITES_KEY, "");
		if (AppUtils.isNotEmpty(stored)) {
			try {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
				// The cast is unchecked; corrupt Base64, a changed class or a wrong type is caught
				// below and leaves favorites null.
				favorites = (ArrayList) in.readObject();
				in.close();
			} catch (Exception e) {
				AppUtils.logException(TAG, "reading the favorites failed", e);
			}
		}
		if (favorites == null) {
			favorites = new ArrayList(FAVORITES_COUNT);
		}
		// Pads up to six slots with default Contact objects; for example, four stored entries gain
		// two, and a null result gains all six.
		while (favorites.size() < FAVORITES_COUNT) {
			favorites.add(new Contact());
		}
	}
}
