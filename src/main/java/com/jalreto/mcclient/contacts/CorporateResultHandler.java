/*
 * Handles the messages that end a corporate phonebook search: codes 0 and 2 are failures, 1 is
 * success, 3 is an empty result, and 4 is the timeout that startCorpSearch schedules. Every
 * message first clears ContactsFragment.corpSearchPending and calls stopCorpSearch, which also
 * removes a pending timeout, so a result that arrives in time cancels it. Results are read from
 * the static corporateContacts list, not from the message.
 */
package com.jalreto.mcclient.contacts;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;

/**
 * Handler class receiving the search result
 */
final class CorporateResultHandler extends Handler {

	private static final String TAG = "ContactsFragment";

	final ContactsFragment fragment;
	
	CorporateResultHandler(ContactsFragment contactsFragment) {
		super();

		this.fragment = contactsFragment;
	}
	
	@Override
	public final synchronized void handleMessage(Message msg) {
		
		// search has finished; a timeout only counts while the search was still pending
		boolean pending = ContactsFragment.corpSearchPending;
		ContactsFragment.corpSearchPending = false;
		// free lock
		fragment.stopCorpSearch();
		
		switch (msg.what) {
			case 0: // request failed
				Logger.error(TAG, "Message is: " + msg.toString());
				if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
					Toast.makeText(ContactsFragment.appContext, R.string.corporate_phonebook_request_failed, Toast.LENGTH_LONG).show();
				}
				break;
			case 1: // search complete
			{
				Logger.error(TAG, "Message is: " + msg.toString() + ", offset is: " + fragment.corpOffset);
				// Old corporate rows are removed before the new ones are added, so repeated
				// searches do not stack duplicates; local rows stay.
				fragment.contactAdapter.removeItemsOfType(EntryType.CORPORATE);

				fragment.contactAdapter.addItems(ContactsFragment.corporateContacts);
				fragment.contactAdapter.sortItems();
				
				fragment.uiHandler.post(new CorpUpdateRunnable(this));
			}
			break;
			case 2: // request failed
				Logger.error(TAG, "Message is: " + msg.toString());
				if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
					Toast.makeText(ContactsFragment.appContext, R.string.corporate_phonebook_request_failed, Toast.LENGTH_LONG).show();
				}
				break;
			case 3: // empty result
				if(fragment.getActivity() != null && !fragment.getActivity().isFinishing()){
					Toast.makeText(ContactsFragment.appContext, R.string.no_suggestions, Toast.LENGTH_LONG).show();
				}
				
				// making sure the corporate contact are cleaned in case of empty result, but local contacts, if any ...!
				fragment.contactAdapter.removeItemsOfType(EntryType.CORPORATE);
				// After clearing, the addItems call below adds nothing.
				ContactsFragment.corporateContacts.clear();

				fragment.contactAdapter.addItems(ContactsFragment.corporateContacts);
				
				fragment.uiHandler.post(new CorpClearRunnable(this));
				break;
			case 4: // timeout
				Logger.error(TAG, "Message is: " + msg.toString());
				// A timeout that arrives after the search has already ended shows no toast.
				if (fragment.getActivity() != null && !fragment.getActivity().isFinishing() && pending) {
					Toast.makeText(ContactsFragment.appContext, R.string.request_timeout, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		}
	}
}
