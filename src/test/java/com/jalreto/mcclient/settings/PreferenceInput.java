package com.jalreto.mcclient.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A user's hand on a settings screen: taps a row, types into its dialog, picks a list entry. */
final class PreferenceInput {
	private PreferenceInput() {
	}

	static Preference tap(PreferenceActivity screen, String key) {
		Preference preference = screen.findPreference(key);
		assertNotNull(key, preference);
		preference.performClick(screen.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
		return preference;
	}

	/** Taps the row, replaces the dialog's text and presses OK. */
	static void type(PreferenceActivity screen, String key, String text) {
		EditTextPreference preference = (EditTextPreference) tap(screen, key);
		preference.getEditText().setText(text);
		pressOk(preference);
	}

	/** Taps the row and presses OK on its dialog as it opens. */
	static void confirm(PreferenceActivity screen, String key) {
		pressOk((DialogPreference) tap(screen, key));
	}

	/** Taps the row and picks the entry with that value. */
	static void choose(PreferenceActivity screen, String key, String value) {
		ListPreference preference = (ListPreference) tap(screen, key);
		int index = preference.findIndexOfValue(value);
		shadowOf((AlertDialog) preference.getDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	private static void pressOk(DialogPreference preference) {
		AlertDialog dialog = (AlertDialog) preference.getDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
