/*
 * Handles long presses on the favorites list. Outside edit mode it turns edit mode on. Inside edit
 * mode it empties the pressed slot and flags the change, so leaving edit mode saves the favorites.
 */
package com.jalreto.mcclient.gui;

import android.view.View;
import android.widget.AdapterView;

import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.contacts.ContactChangeNotifier;

final class ListLongClickListener implements AdapterView.OnItemLongClickListener {

  private final FavoritesFragment favoritesFragment;

  ListLongClickListener(FavoritesFragment favoritesFragment) {
    this.favoritesFragment = favoritesFragment;
  }

  @Override
  public final boolean onItemLongClick(AdapterView listView, View item, int pos, long id) {
    if(FavoritesFragment.editing) {
      // clear the favorite at this position (only for even list positions holding a contact)
      if(pos%2 != 1 && ((Contact) FavoritesFragment.favoriteContacts.get((pos+1)/2))!=null) {
        ContactChangeNotifier.getInstance(this.favoritesFragment.getActivity()).setFavorite((pos+1)/2, new Contact());
        FavoritesFragment.favoritesChanged = true;
        this.favoritesFragment.refreshList();
      }
    }
    else {
      this.favoritesFragment.setEditMode(true);
    }
    // Always true, so the long press is consumed in both modes.
    return true;
  }
}
