/*
 * Opens the About screen from SettingsScreen and checks its rows, then the hidden admin access.
 * The test stores a last OTA number and time so the fifth row shows them, starts the service, and
 * builds AboutInfo from the intent the preference tap started. Tapping the first row three times
 * opens a PIN dialog. A wrong PIN gives a toast and changes nothing. The value of AboutInfo's
 * private static expectedPin, reached by reflection, sets reset-config-on-restart and finishes
 * both screens.
 */
package com.jalreto.mcclient.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.VersionInfo;
import com.jalreto.mcclient.gui.settings.AboutInfo;
import com.jalreto.mcclient.gui.settings.SettingsScreen;
import com.jalreto.mcclient.gui.settings.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About: what it shows, and support's admin PIN of the day behind three taps on a row. */
@RunWith(RobolectricTestRunner.class)
public class AboutInfoTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	private static List<String> texts(ListView list) {
		// Each row is built through the adapter's getView with no recycled view, and only its
		// aboutSummary text is kept, so index i is adapter position i.
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(R.id.aboutSummary)).getText().toString());
		}
		return texts;
	}

	/** Taps the first row three times and types the PIN into the dialog that opens. */
	private static void enterPin(AboutInfo about, String pin) {
		ListView list = about.getListView();
		for (int i = 0; i < 3; i++) {
			// A fresh row view is passed on each click; all three clicks on position 0 land before
			// the dialog is read.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		}
		// The newest alert dialog's title is checked, so the test fails here if the taps opened
		// nothing or another dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(about.getString(R.string.admin_settings), shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.dialogEditText)).setText(pin);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the button click posted, such as the toast and finish
		// calls, before the asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void showsVersionBuildAndLastOtaAndTheDailyPinOpensTheHiddenSettings() throws Exception {
		SettingsStore.setLastOtaDownloadPhoneNumber(harness.app, "0301234567");
		// The current time in milliseconds, as a string, gives the row a real last download
		// instead of the never text.
		SettingsStore.setLastOtaDownload(harness.app, String.valueOf(System.currentTimeMillis()));
		harness.startService();
		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		PreferenceInput.tap(settings, SettingsScreen.PREF_KEY_ABOUT_INFO);
		Intent next = shadowOf(harness.app).getNextStartedActivity();
		// Robolectric records the started intent without launching; building AboutInfo from it
		// gives the screen the same extras as a real start.
		AboutInfo about = Robolectric.buildActivity(AboutInfo.class, next).setup().get();

		List<String> rows = texts(about.getListView());
		assertEquals(Harness.USER, rows.get(0));
		assertEquals(VersionInfo.getProductCopyright(), rows.get(1));
		assertEquals(VersionInfo.BUILD_NUMBER, rows.get(2));
		// Row 3 is not checked; row 4 must end with the stored OTA number after a colon.
		assertTrue(rows.get(4), rows.get(4).endsWith(": 0301234567"));
		assertFalse(rows.get(4).contains(about.getString(R.string.settings_about_info_update_never)));

		// A PIN other than the day's must be refused with the wrong-PIN toast.
		enterPin(about, "00000000");
		assertEquals(about.getString(R.string.redirect_server_wrong_pin), ShadowToast.getTextOfLatestToast());
		assertFalse(SettingsStore.isResetConfigOnRestart(harness.app));
		assertFalse(about.isFinishing());

		// the PIN of the day, as support derives it
		Method pinOfTheDay = AboutInfo.class.getDeclaredMethod("expectedPin");
		// expectedPin is private and static, hence setAccessible and invoke with a null target;
		// the test holds no PIN of its own and follows whatever AboutInfo computes.
		pinOfTheDay.setAccessible(true);
		enterPin(about, (String) pinOfTheDay.invoke(null));
		// raised access for a day: the settings are backed up to be restored afterwards, and the
		// screens close to open again with the hidden settings
		assertTrue(SettingsStore.isResetConfigOnRestart(harness.app));
		assertTrue(about.isFinishing());
		assertTrue(settings.isFinishing());
	}
}
