/*
 * Handles taps on the favourites list. In editing mode it opens the contacts screen as a picker
 * for the tapped slot, and otherwise it shows the tapped contact's card. The slot goes through the
 * static FavoritesFragment.contactIndexPicking, and the pick returns to the fragment under request
 * code 123.
 */
package com.jalreto.mcclient.gui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.contacts.ContactsActivity;
import com.jalreto.mcclient.contacts.EntryType;
import com.jalreto.mcclient.service.Logger;

final class FavoritesItemClickListener implements AdapterView.OnItemClickListener
{
	final FavoritesFragment fragment;

	FavoritesItemClickListener(FavoritesFragment favoritesfragment)
	{
		fragment = favoritesfragment;
	}

	@Override
	public final void onItemClick(AdapterView adapterview, View view, int position, long id)
	{
	    
	    if (FavoritesFragment.editing)
	    {
	    	// Integer division maps positions 1 and 2 to slot 1, 3 and 4 to slot 2, and 0 to slot
	    	// 0.
	    	FavoritesFragment.contactIndexPicking = (position + 1) / 2;
	        Intent intent = new Intent(fragment.getActivity(), ContactsActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.putExtra("contactPicker", true);
	        fragment.startActivityForResult(intent, 123);
	        Logger.debug("FavoritesFragment", (new StringBuilder()).append("start pick contact - sContactIndexPicking=").append(FavoritesFragment.contactIndexPicking).toString());
	    } else
	    {
	    	Contact contact = (Contact)fragment.adapter.getItem(position);
	        // Null items and EMPTY placeholder entries are ignored.
	        if(contact != null && contact.getType() != EntryType.EMPTY)
	        	fragment.showContactCard(contact);
	    }
	}
}
