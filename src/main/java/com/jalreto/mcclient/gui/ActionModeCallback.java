/*
 * Ties the contextual action bar to the favorites fragment's edit mode: creating the bar always
 * succeeds, its menu items are ignored, and closing it leaves edit mode.
 */
package com.jalreto.mcclient.gui;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

final class ActionModeCallback implements ActionMode.Callback {

  private final FavoritesFragment favoritesFragment;

  ActionModeCallback(FavoritesFragment favoritesFragment) {
      this.favoritesFragment = favoritesFragment;
  }

  @Override
  public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    return false;
  }

  @Override
  public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
    return true;
  }

  @Override
  public final void onDestroyActionMode(ActionMode mode) {
    // setEditMode(false) clears editing before finishing the mode, so this check keeps that path
    // from calling back into it.
    if(FavoritesFragment.editing) {
      favoritesFragment.setEditMode(false);
    }
  }

  @Override
  public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // False reports that the menu was not changed.
    return false;
  }
}
