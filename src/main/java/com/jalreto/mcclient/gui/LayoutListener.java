package com.jalreto.mcclient.gui;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs once per view, then marks layout ready and refreshes the favorites list.
 */
final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

  private final FavoritesFragment favoritesFragment;
  private final View view;

  LayoutListener(FavoritesFragment favoritesFragment, View view) {
    this.favoritesFragment = favoritesFragment;
    this.view = view;
  }

  /**
   * Marks the layout as ready on the first layout pass and refreshes the list
   */
  @Override
  public final void onGlobalLayout() {
    // Removed at once, because every later layout would otherwise trigger another refresh.
    this.view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    FavoritesFragment.layoutReady = true;
    favoritesFragment.refreshList();
  }
}
