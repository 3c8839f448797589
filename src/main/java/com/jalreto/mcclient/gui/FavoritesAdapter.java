/*
 * List adapter that maps list positions onto the contacts list: an even position p shows
 * contacts.get(p/2), and odd positions are separators. Rows are recycled from one layout that
 * holds both kinds, so getView sets the visibility of every part on each call. clear and
 * addContact change the shared list and notify the list view at once.
 */
package com.jalreto.mcclient.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.contacts.EntryType;

import java.util.ArrayList;

/**
 * The rows of the favourites page: the favourite slots at even positions with a separator row
 * between two slots (so 6 slots give 11 rows), the separators as high as the fragment's
 * dividerHeight. Empty slots offer "add" in edit mode; presence is shown when the fragment has
 * the corporate (IM) contacts on.
 */
final class FavoritesAdapter extends BaseAdapter {
	final FavoritesFragment fragment;
	final Context context;
	/**
	 * Held by reference, so clear empties this same list for every other holder too.
	 */
	final ArrayList<Contact> contacts;

	FavoritesAdapter(FavoritesFragment fragment, Context context, ArrayList<Contact> contacts) {
		this.fragment = fragment;
		this.context = context;
		this.contacts = contacts;
	}

	final void clear() {
		contacts.clear();
		notifyDataSetChanged();
	}

	/**
	 * A null contact keeps its slot and shows as empty.
	 */
	final void addContact(Contact contact) {
		contacts.add(contact);
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		// Separators only go between slots. For example, 3 contacts give 3*2-1 = 5 rows: positions
		// 0, 2 and 4 are slots, and 1 and 3 are separators. An empty list gives 0 rows, not -1.
		return contacts.isEmpty() ? 0 : contacts.size() * 2 - 1;
	}

	/**
	 * The contact of a slot row, null for a separator row or an empty slot.
	 */
	@Override
	public final Object getItem(int position) {
		// For example, position 4 maps to slot index 2; a null stored by addContact also comes
		// back as null here.
		return (position % 2 == 0) ? contacts.get(position / 2) : null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.favorites_item, parent, false);
		}
		View separator = view.findViewById(R.id.favoritesSeparator);
		TextView nameView = (TextView) view.findViewById(R.id.favoritesItemName);
		ImageView picView = (ImageView) view.findViewById(R.id.favoritesItemPic);
		ImageView presenceView = (ImageView) view.findViewById(R.id.favoritesItemPresence);
		View shadowView = view.findViewById(R.id.favoritesItemShadow);

		// A recycled view may have been a slot before, so every slot part is hidden and the
		// separator height is set again.
		if (position % 2 == 1) {
			ViewGroup.LayoutParams params = separator.getLayoutParams();
			params.height = fragment.dividerHeight;
			separator.setLayoutParams(params);
			separator.setVisibility(View.VISIBLE);
			nameView.setVisibility(View.GONE);
			picView.setVisibility(View.GONE);
			presenceView.setVisibility(View.GONE);
			shadowView.setVisibility(View.GONE);
			return view;
		}

		separator.setVisibility(View.GONE);
		nameView.setVisibility(View.VISIBLE);
		picView.setVisibility(View.VISIBLE);
		// While editing, the shadow shows on every slot, filled or empty.
		shadowView.setVisibility(FavoritesFragment.editing ? View.VISIBLE : View.GONE);

		Contact contact = (Contact) getItem(position);
		if (contact == null || contact.getType() == EntryType.EMPTY) {
			nameView.setText(FavoritesFragment.editing ? context.getString(R.string.favorites_add) : "");
			// Resource 0 clears the image, so outside edit mode a recycled view keeps no old
			// photo.
			picView.setImageResource(FavoritesFragment.editing ? R.drawable.ic_ab_edit : 0);
			presenceView.setVisibility(View.GONE);
		}
		else {
			nameView.setText(contact.getName());
			picView.setImageDrawable(contact.getPhoto());
			if (fragment.corporateEnabled) {
				presenceView.setImageResource(contact.getPresenceIcon(context));
				presenceView.setVisibility(View.VISIBLE);
			}
			else {
				presenceView.setVisibility(View.GONE);
			}
		}
		return view;
	}
}
