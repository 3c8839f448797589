/*
 * Sorts flings on the favorites list into left or right swipes but acts on neither, and every path
 * returns false, so flings are never consumed.
 */
package com.jalreto.mcclient.gui;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

  private final FavoritesFragment favoritesFragment;
  /**
   * A swipe needs more than 120 px of horizontal travel and a horizontal speed above 200 px/s.
   */
  private final static int SWIPE_MIN_DISTANCE = 120;
  private final static int SWIPE_MAX_PATH = 250;
  private final static int SWIPE_THRESHOLD_VELOCITY = 200;

  FlingGestureListener(FavoritesFragment favoritesFragment) {
    this.favoritesFragment = favoritesFragment;
  }

  @Override
  public final boolean onFling(MotionEvent event1, MotionEvent event2,
      float velocityX, float velocityY) {
    // Any exception thrown while reading the events is swallowed, and the fling is reported as
    // unhandled.
    try {
      // Flings that drift too far vertically are not swipes: a start at y=100 and an end at y=400
      // differ by 300 and are rejected.
      if (Math.abs(event1.getY() - event2.getY()) > SWIPE_MAX_PATH)
        return false;

      // right to left swipe: no action
      if(event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE
          && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
      }  else if (event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE
          && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        // left to right swipe: no action
      }
    } catch (Exception e) {
      // ignored
    }
    return false;
  }
}
