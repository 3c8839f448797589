/*
 * Turns on the favorites fragment's edit mode whenever the view it is attached to is clicked; the
 * clicked view is not used.
 */
package com.jalreto.mcclient.gui;

import android.view.View;

final class EditClickListener implements View.OnClickListener {

  private final FavoritesFragment favoritesFragment;

  EditClickListener(FavoritesFragment favoritesFragment) {
    this.favoritesFragment = favoritesFragment;
  }

  @Override
  public final void onClick(View arg0) {
    this.favoritesFragment.setEditMode(true);
  }
}
