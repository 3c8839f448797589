/*
 * Lists contacts, each with a check box that marks whose presence is watched. The choice is read
 * and written through the id list that PresenceContactsListFragment stores. Toggling a box always
 * saves the selection. For a contact with an IM address it also adds or removes the favorite and
 * sets the fragment's selectionChanged flag, so the fragment reloads favorites when its view is
 * destroyed.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

final class PresenceContactsAdapter extends ArrayAdapter implements android.view.View.OnClickListener, android.view.View.OnLongClickListener {

	final PresenceContactsListFragment fragment;
	Context ctx;
	int layoutResourceId;
	
	public PresenceContactsAdapter(PresenceContactsListFragment presenceContactsListFragment,
			Context mContext) {
		// No list is passed, so the adapter starts with an empty one that the fragment fills
		// through add calls.
		super(mContext, R.layout.presence_contacts_list_item);
		layoutResourceId = R.layout.presence_contacts_list_item;;
		fragment = presenceContactsListFragment;
		ctx = mContext;
	}
	 public final View getView(int position, View convertView, ViewGroup parent)
	 {
		  View row = convertView;
		  PresenceContactsViewHolder holder = null;
		  
		  if(row == null)
		  {
		   LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   row = inflater.inflate(layoutResourceId, null, true);
		   
		   holder = new PresenceContactsViewHolder();
		   holder.accountText = (TextView)row.findViewById(R.id.account);
		   holder.checkBox = (CheckBox)row.findViewById(R.id.checked);
		   // Click listeners are attached once per inflated row; the contact they act on comes
		   // from the view tags, which are reset on every bind.
		   holder.accountText.setOnClickListener(this);
		   holder.checkBox.setOnClickListener(this);
		   row.setTag(holder);
		  }
		  else
		  {
		   holder = (PresenceContactsViewHolder)row.getTag();
		  }
		  
		  final Contact contact = (Contact) getItem(position);
		  holder.accountText.setTag(contact);
		  holder.checkBox.setTag(contact);
		  // Set the contact's name if provided
		  if ((AppUtils.isNotEmpty(contact.getName()))) {
			  holder.accountText.setText(contact.getName());
		  }
		  // Set the check status
		  holder.checkBox.setChecked(PresenceContactsListFragment.isContactSelected(fragment.getActivity(), contact.getId()));
		  return row;
	 }
	
		public final void onClick(View v) {
			// The number is read for clicks on both the text and the check box, but only a check
			// box click acts; any other id falls to the empty default.
			String selectedContactExtension = ((Contact) v.getTag()).getNumber();
			switch (v.getId()) {
			case R.id.checked: {
				AppUtils
						.log(PresenceContactsListFragment.TAG,
								"selected: " + selectedContactExtension,
								LogLevel.DEBUG);
				android.app.Activity context = fragment.getActivity();
				Contact contact = (Contact) v.getTag();
				String address = fragment.getContactAddress(contact);
				// Check if contact is selected before toggling it
				if (!PresenceContactsListFragment.isContactSelected(context,
						contact.getId())) { 
					// The id is saved whether or not the contact has an IM address; favorites and
					// the change flag move only when it has one.
					PresenceContactsListFragment.selectContactWithId(context,
							contact.getId());				
					if (AppUtils.isNotEmpty(address)) {
						// Add the contact to the favorites Data Object
						ContactsHandler.addFavorite(contact);
						// Update the selection status
						fragment.selectionChanged = true;
					}
				} else {
					PresenceContactsListFragment.unselectContactWithId(context,
							contact.getId());
					if (AppUtils.isNotEmpty(address)) {
						// Remove the contact from the favorites Data Object
						ContactsHandler
								.removeFavorite(contact);
						fragment.selectionChanged = true;						
					}
				}
			}
				break;
			default:
			}
		}
		
		@Override
		public final boolean onLongClick(View v) {
			
			AppUtils
			.log(PresenceContactsListFragment.TAG,
					"onLongClick",
					LogLevel.DEBUG);
			
			// Returning false reports the long click as not handled.
			return false;
		}

}
