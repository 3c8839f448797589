/*
 * Finishes the given PhoneCover each time the view it is attached to is clicked.
 */
package com.jalreto.mcclient.gui;

import android.view.View;

final class PhoneCoverCloseClickListener implements View.OnClickListener {
  final PhoneCover cover;

  PhoneCoverCloseClickListener(PhoneCover cover) {
    this.cover = cover;
  }

  public final void onClick(View view) {
    cover.finish();
  }

}
