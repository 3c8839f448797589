/*
 * Filters the contact list without rebuilding it: on a background worker it takes a snapshot of
 * the adapter's items and decides for each contact whether it is visible. On the UI thread it then
 * writes those decisions into the contacts' visible flags and redraws the adapter. Both steps hold
 * SeparatedContactsAdapter.lock while they touch the shared items.
 */
package com.jalreto.mcclient.contacts;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Type-to-filter of the contact list: shows the entries whose name contains the typed text,
 * ignoring case, and always the "show more" row; empty text shows all. Rows added while the
 * filter runs keep their state.
 */
final class ContactFilter extends Filter {
	final SeparatedContactsAdapter adapter;

	ContactFilter(SeparatedContactsAdapter adapter, byte unused) {
		this.adapter = adapter;
	}

	@Override
	protected final FilterResults performFiltering(CharSequence constraint) {
		// Lowercased with the same locale as the names, so the match ignores case; a null
		// constraint becomes "", which every name contains, so all rows show.
		String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
		ArrayList contacts;
		// The items are copied under the lock because Filter runs this method on a worker thread
		// while the UI thread may be changing the list.
		synchronized (SeparatedContactsAdapter.lock) {
			contacts = new ArrayList(adapter.items);
		}
		// Visibility is recorded per contact instead of building a new list, so publishResults
		// only flips flags on the existing rows.
		Map visibility = new HashMap();
		for (Iterator iter = contacts.iterator(); iter.hasNext();) {
			Contact contact = (Contact) iter.next();
			String name = contact.getName() == null ? "" : contact.getName().toLowerCase(Locale.getDefault());
			// A null name counts as "" and so shows only while the typed text is empty; the FOOTER
			// row passes regardless of its name.
			visibility.put(contact, Boolean.valueOf(contact.getType() == EntryType.FOOTER || name.contains(text)));
		}
		FilterResults results = new FilterResults();
		results.values = visibility;
		// The count is the number of contacts examined, not the number left visible.
		results.count = visibility.size();
		return results;
	}

	@Override
	protected final void publishResults(CharSequence constraint, FilterResults results) {
		Map visibility = (Map) results.values;
		// Runs on the UI thread; contacts added after the snapshot are absent from the map and
		// keep their current flag.
		synchronized (SeparatedContactsAdapter.lock) {
			for (Iterator iter = visibility.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				((Contact) entry.getKey()).setVisible(((Boolean) entry.getValue()).booleanValue());
			}
		}
		adapter.notifyDataSetChanged();
	}
}
