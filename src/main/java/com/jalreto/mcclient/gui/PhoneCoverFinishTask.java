/*
 * Wraps PhoneCover.finish() in a Runnable so it can run later.
 */
package com.jalreto.mcclient.gui;

final class PhoneCoverFinishTask implements Runnable {
  final PhoneCover cover;

  PhoneCoverFinishTask(PhoneCover cover) {
    this.cover = cover;
  }

  public final void run() {
    cover.finish();
  }

}
