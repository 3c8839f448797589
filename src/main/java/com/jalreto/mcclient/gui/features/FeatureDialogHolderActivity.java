package com.jalreto.mcclient.gui.features;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the call card: an ActionBarSherlock activity, which shows the feature dialogs of the
 * call (mic volume, bad call quality, call waiting, ...) over itself.
 */
public class FeatureDialogHolderActivity extends SherlockFragmentActivity {
}
