/*
 * Passes every touch on the favorites list to the fragment's gesture detector, and reports the
 * touch consumed only when the detector handles it.
 */
package com.jalreto.mcclient.gui;

import android.view.MotionEvent;
import android.view.View;

final class ListTouchListener implements View.OnTouchListener {

  private final FavoritesFragment favoritesFragment;

  ListTouchListener(FavoritesFragment favoritesFragment) {
    this.favoritesFragment = favoritesFragment;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    return this.favoritesFragment.gestureDetector.onTouchEvent(event);
  }
}
