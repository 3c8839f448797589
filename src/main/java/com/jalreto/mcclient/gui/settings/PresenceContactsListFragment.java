/*
 * Lets the user pick contacts from the display contact list and keeps the picked contact ids in
 * SettingsStore under IMSettings, as a JSON array of longs. The id list is cached in a static
 * field and loaded on first use, and every select or unselect writes the whole list back. The
 * adapter is created in onCreateView and refilled from ContactsHandler in onResume. Favorites are
 * reloaded in onDestroyView only if the adapter reported a change.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public final class PresenceContactsListFragment extends ListFragment {

	static String TAG = "PresenceContactsListFragment";
	/**
	 * Static and replaced by each onCreateView, so it refers to the adapter of the most recently
	 * created view.
	 */
	private static PresenceContactsAdapter contactsAdapter;
	private static ListView listView;
	public static final String SELECTED_CONTACTS_KEY = "selected_contacts_ids";
	/**
	 * Null until first read, then holds the Long ids loaded from storage or added by
	 * selectContactWithId.
	 */
	private static ArrayList selectedContactIds;
	/**
	 * Set by the adapter when a toggle changed favorites, and cleared once they are reloaded.
	 */
	boolean selectionChanged;

	public static ArrayList getSelectedContactIds(
			Context context) {
		if (selectedContactIds == null) {
			loadSelectedContactIds(context);
		}
		return selectedContactIds;
	}

	public static void selectContactWithId(Context applicationContext,
			long id) {
		// get the current value
		AppUtils
				.log(
						TAG,
						"setSelectedContactsIds: new id: " + id,
						LogLevel.DEBUG);
		// There is no duplicate check here; the adapter calls this only after isContactSelected
		// returns false.
		getSelectedContactIds(applicationContext).add(id);
		saveSelectedContactIds(applicationContext);
	}

	private static void replaceAdapterItems(ArrayList contacts) {
		// Replace the contacts adapter items with those from the contact list
		if ((contacts != null) && (contactsAdapter != null)) {
			contactsAdapter.clear();
			Iterator itr = (new CopyOnWriteArrayList(contacts)).iterator();
			while (itr.hasNext()) {
				Contact contact = (Contact) itr.next();
				contactsAdapter.add(contact);
			}
		}
	}
	
	public final String getContactAddress(Contact contact) {
		if (AppUtils.isEmpty(contact.getImUsername(getActivity()))) {
			return null;
		}
		// An IM username u and host h give the address u@h; an empty username yields null, which
		// the adapter treats as no address.
		return contact.getImUsername(getActivity()) + "@"
				+ ClientSettings.getImHost();
	}

	private static ArrayList loadContactList() {
		return ContactsHandler.getDisplayContacts();
	}

	private static JSONArray loadSelectedContactIds(
			Context applicationContext) {
		String contactsString = SettingsStore
				.getValue(applicationContext,
						"IMSettings",
						SELECTED_CONTACTS_KEY, "[]");
		// The cache is replaced before parsing, so if the stored JSON is bad it keeps only the ids
		// read before the error, possibly none.
		selectedContactIds = new ArrayList();
		JSONArray jsonIds = null;
		try {
			jsonIds = new JSONArray(contactsString);
			for (int i = 0; i < jsonIds.length(); i++) {
				selectedContactIds.add(jsonIds.getLong(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonIds;
	}

	public static void unselectContactWithId(
			Context applicationContext, long id) {
		AppUtils.log(TAG,
				"unselectContactWithId: new id: " + id, LogLevel.DEBUG);
		// The long id boxes to Long, so this removes by value, first match only, and not by index.
		getSelectedContactIds(applicationContext).remove(id);
		saveSelectedContactIds(applicationContext);
	}

	private static void saveSelectedContactIds(
			Context applicationContext) {
		if (selectedContactIds != null) {
			try {
				SettingsStore.putString(applicationContext,
						"IMSettings",
						SELECTED_CONTACTS_KEY,
						(new JSONArray(selectedContactIds)).toString());
			} catch (Exception e) {
				AppUtils.logException(TAG,
						"Exception saving the selected contacts:" , e);
			}
		}
	}

	public static boolean isContactSelected(Context context,
			long contactId) {
		// Id 0 never counts as selected, even if it is stored.
		if (contactId == 0L) {
			return false;
		} else {
			return getSelectedContactIds(context).contains(contactId);
		}
	}

	/**
	 * Chat is offered for a contact whose presence is watched; the user id is the contact's id.
	 */
	public static boolean isChatAvailable(Context context, String userId) {
		try {
			// A user id that is not a number is not an error here; chat is simply not available.
			return isContactSelected(context, Long.parseLong(userId));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public final View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container, Bundle savedInstanceState) {
		contactsAdapter = new PresenceContactsAdapter(this,
				getActivity());
		View rootView = inflater.inflate(
				R.layout.presence_contacts_list_main, container, false);
		setListAdapter(contactsAdapter);
		return rootView;
	}

	public final void onDestroyView() {
		// Check if the contact's favorite status has changed
		if (selectionChanged) {
			ContactsHandler.loadFavorites(getActivity());
			selectionChanged = false;
		}
		super.onDestroyView();
	}
	
	public final void onResume() {
		super.onResume();
		ArrayList contacts = ContactsHandler
				.getDisplayContacts();
		// Replace the existing contacts adapter items with those from the contact list
		if ((contacts != null) && (contactsAdapter != null)) {
			contactsAdapter.clear();
			// The contacts are copied first and the copy is iterated, so the adding loop doesn't
			// walk the source list itself.
			Iterator itr = (new CopyOnWriteArrayList(contacts)).iterator();
			while (itr.hasNext()) {
				Contact contact = (Contact) itr.next();
				contactsAdapter.add(contact);
			}
		}
	}
	
	}
