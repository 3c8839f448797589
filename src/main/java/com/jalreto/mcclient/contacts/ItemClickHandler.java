/*
 * Handles a tap on a contact list row in three ways. The "show more" row moves the directory
 * offset one page on and searches again. In picker mode the contact is returned to the calling
 * activity, which then finishes. Otherwise ContactCard is opened with a vCard, and skipPauseClear
 * keeps the current search when the list comes back.
 */
package com.jalreto.mcclient.contacts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.jalreto.mcclient.service.ContactSource;

/**
 * A tap on a contact list row: the "show more" row fetches the next page of directory results; in
 * picker mode the contact is handed back ("_id" of a local contact, else its "contact" vCard);
 * otherwise its contact card opens.
 */
final class ItemClickHandler implements AdapterView.OnItemClickListener {
	final ContactsFragment fragment;

	ItemClickHandler(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		Contact contact = fragment.contactAdapter.getEntry(position);
		// A position without an entry does nothing.
		if (contact == null) {
			return;
		}
		if (contact.getType() == EntryType.FOOTER) {
			// The next page starts one page further on, for example offset 0 becomes PAGE_SIZE;
			// startCorpSearch runs at once.
			fragment.nextCorpOffset = fragment.corpOffset + ContactSource.PAGE_SIZE;
			fragment.startCorpSearch();
			return;
		}
		Activity activity = fragment.getActivity();
		if (fragment.isPicker) {
			Intent result = new Intent();
			// A local contact is returned by its address book id; other kinds have no such row, so
			// their vCard is returned instead.
			if (contact.getType() == EntryType.LOCAL) {
				result.putExtra("_id", contact.getId());
			} else {
				result.putExtra("contact", contact.getVCard());
			}
			activity.setResult(Activity.RESULT_OK, result);
			activity.finish();
			return;
		}
		Intent intent = new Intent(activity, ContactCard.class);
		intent.putExtra(ContactCardFragment.EXTRA_CONTACT,
				contact.getType() == EntryType.LOCAL ? fragment.buildVCard(contact) : contact.getVCard());
		// coming back from the card keeps the search
		fragment.skipPauseClear = true;
		fragment.startActivity(intent);
	}
}
