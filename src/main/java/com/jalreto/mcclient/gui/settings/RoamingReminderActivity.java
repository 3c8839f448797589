/*
 * Dialog-only activity: onCreate shows the reminder, both buttons come back to onClick, and any
 * dismissal of the dialog finishes the activity.
 */
package com.jalreto.mcclient.gui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.RoamingReminderHelper;

/**
 * Shown once when roaming begins with dual mode and automatic handover on (RoamingReminderHelper):
 * OK switches automatic handover off for the time of roaming; the helper switches it on again
 * when roaming ends.
 */
public class RoamingReminderActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.roaming_handover_reminder)
				.setPositiveButton(R.string.dialog_ok, this)
				.setNegativeButton(R.string.dialog_cancel, this)
				.create();
		// The dismiss listener also catches the back key and outside taps, so the activity never
		// stays open without its dialog.
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// OK turns automatic handover off and records under the helper's key in the default
			// shared preferences that this reminder made the change.
			SettingsStore.setAutoHandover(this, false);
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(RoamingReminderHelper.AUTO_HANDOVER_CHANGED_ACTION, true).commit();
		}
		// Dismissing here triggers onDismiss, which finishes the activity; Cancel leaves every
		// setting unchanged.
		dialog.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
}
