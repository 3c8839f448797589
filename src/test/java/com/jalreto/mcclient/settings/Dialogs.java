/*
 * Lets the settings tests wait for an AlertDialog on screen. shown pumps the harness for up to 15
 * s, scanning Robolectric's shown dialogs and keeping the last showing one that fits, and fails
 * the test if none does. titled builds that predicate from a string resource.
 */
package com.jalreto.mcclient.settings;

import android.app.AlertDialog;
import android.app.Dialog;

import com.jalreto.mcclient.Harness;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dialogs on screen, as a user sees them. */
final class Dialogs {
	private Dialogs() {
	}

	/** Waits for a shown dialog that the test picks (the newest that fits). */
	static AlertDialog shown(Harness harness, Predicate<AlertDialog> wanted) {
		AlertDialog[] found = new AlertDialog[1];
		harness.pump(() -> {
			for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
				// Later dialogs in the list overwrite earlier matches, so the newest fitting one
				// is returned.
				if (d.isShowing() && d instanceof AlertDialog && wanted.test((AlertDialog) d)) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		}, 15000);
		assertTrue("no such dialog", found[0] != null);
		return found[0];
	}

	/** Waits for a shown dialog with that title. */
	static AlertDialog titled(Harness harness, int title) {
		String text = harness.app.getString(title);
		// String.valueOf turns a null title into the text null, so an untitled dialog is compared
		// rather than throwing.
		return shown(harness, d -> text.equals(String.valueOf(shadowOf(d).getTitle())));
	}
}
