/*
 * Feeds the filter-mode dialog. ArrayAdapter supplies the labels, and filterTypes holds the option
 * code for each position, so both arrays need the same length and order. getView reuses
 * convertView when one is given, sets the label, and picks an icon from the code, using the dark
 * variants when the theme isn't light.
 */
package com.jalreto.mcclient.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

/**
 * Adapter class which displays the denoted text and image for the search type
 */
final class FilterTypeAdapter extends ArrayAdapter {

	final ContactsFragment fragment;
	
	final int[] filterTypes;

	FilterTypeAdapter(ContactsFragment contactsFragment, Context context, String[] filterTypes, int[] orderTypes) {
		super(context, R.layout.list_item_icon, R.id.listItem, filterTypes);

		this.fragment = contactsFragment;
		this.filterTypes = orderTypes;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) fragment.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_icon, null);
			// reset the default list background to transparent
			if (!AppUtils.isLightTheme())
				convertView.setBackgroundColor(0);
		}
		
		TextView line = (TextView)convertView.findViewById(R.id.listItem);
		line.setText((CharSequence) getItem(position));
		ImageView imageView = (ImageView) convertView.findViewById(R.id.listItemPresence);		
		
		boolean darkTheme = !AppUtils.isLightTheme();
		
		// Set the matching icon
		switch (filterTypes[position]) {
		
		case 0: // MIXED_MODE:
			imageView.setImageResource(darkTheme ? R.drawable.ic_contacts_all_dark : R.drawable.ic_contacts_all);
			break;
			
		case 1: // PHONEBOOK_MODE:
			imageView.setImageResource(darkTheme ? R.drawable.ic_contacts_native_dark : R.drawable.ic_contacts_native);
			break;
			
		case 2: // Presence
			imageView.setImageResource(darkTheme ? R.drawable.ic_contacts_presence_dark : R.drawable.ic_contacts_presence);
			break;
			
		case 3: // DIRECTORY_MODE:
			imageView.setImageResource(darkTheme ? R.drawable.ic_contacts_directory_dark : R.drawable.ic_contacts_directory);
			break;
		}
		return convertView;
	}
}
