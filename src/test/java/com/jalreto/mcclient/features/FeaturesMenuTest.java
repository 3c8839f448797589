/*
 * Drives the Features page and its sub-menus against the PBX, and checks what each chosen feature
 * sends. When a feature is chosen, the client makes an INVITE whose target is the feature code. If
 * the client is not registered, it places a GSM call through the call-through number instead.
 * Features that need a number or a date start the dialer or the date picker. The tests rebuild
 * those activities from the intents recorded by the shadow application, and the answer given there
 * completes the code. The helpers find rows by their exact text and take started intents from the
 * application's queue in order.
 */
package com.jalreto.mcclient.features;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.contacts.DialtactsActivity;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.aastra.AastraDatePicker;
import com.jalreto.mcclient.gui.features.FeaturesMenuActivity;
import com.jalreto.mcclient.gui.features.FeaturesMenuFragment;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.FeatureManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Features page and its sub-menus, against the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesMenuTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** A feature of a sub-menu is sent to the PBX as its code; unentitled rows are hidden. */
	@Test
	public void subMenuFeatureIsSentToThePbx() throws Exception {
		MCClient main = harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		ListView page = openFeaturesPage(main);
		List<String> rows = rows(page);
		assertTrue(rows.contains("Status"));
		// no voice mail number: the voice mail row is not entitled
		assertFalse(rows.contains("Voice mail"));

		FeaturesMenuActivity status = openSubMenu(page, "Status");
		assertEquals("Status", status.getSupportActionBar().getTitle());
		click(status.getListView(), "Cancel forwarding");
		assertTrue(harness.pump(() -> !harness.pbx.received("INVITE").isEmpty(), 10000));
		// The INVITE's target is the bare feature code, and the dialled party is the PBX itself.
		assertEquals("**40", harness.pbx.received("INVITE").get(0).to);
	}

	/** A feature needing a number opens the dialer titled; OK sends the feature with the number. */
	@Test
	public void numberFeatureSendsTheDialledNumber() throws Exception {
		MCClient main = harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		FeaturesMenuActivity status = openSubMenu(openFeaturesPage(main), "Status");
		// Sub-menus nest. Each level is its own FeaturesMenuActivity, built from the intent that
		// the click before it started.
		FeaturesMenuActivity always = openSubMenu(status.getListView(), "Forward always");
		click(always.getListView(), "Forward always to number");

		// The intent the feature click started is replayed here, so the dialer receives the
		// feature's label and context.
		DialtactsActivity dialer = Robolectric.buildActivity(DialtactsActivity.class, started(DialtactsActivity.class)).setup().get();
		harness.pump(() -> false, 300);
		// The label and the OK button are looked up from the root view of the digits field.
		View pad = dialer.findViewById(R.id.digits).getRootView();
		assertEquals("Forward always", ((TextView) pad.findViewById(R.id.dialerLabel)).getText().toString());
		((EditText) pad.findViewById(R.id.digits)).setText("2000");
		pad.findViewById(R.id.okButton).performClick();
		assertTrue(harness.pump(() -> !harness.pbx.received("INVITE").isEmpty(), 10000));
		// The dialled 2000 is appended to the feature's code: "**31" followed by "2000".
		assertEquals("**312000", harness.pbx.received("INVITE").get(0).to);
	}

	/** A date feature opens the date picker; the picked date completes the feature as DDMM. */
	@Test
	public void dateFeatureSendsThePickedDate() throws Exception {
		MCClient main = harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		click(openFeaturesPage(main), "Absent until");
		Robolectric.buildActivity(AastraDatePicker.class, started(AastraDatePicker.class)).setup();
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Months are zero-based, so 11 is December. The date 24 December becomes "2412" as DDMM,
		// and the INVITE target is "**57" followed by "2412".
		picker.updateDate(2030, 11, 24);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(harness.pump(() -> !harness.pbx.received("INVITE").isEmpty(), 10000));
		assertEquals("**572412", harness.pbx.received("INVITE").get(0).to);
	}

	/** Not registered, a feature code goes out over GSM through the call-through number. */
	@Test
	public void featureGoesOverGsmWhenNotRegistered() throws Exception {
		// The client's own user is no longer known to the PBX, so the client does not register.
		harness.pbx.users.clear();
		harness.pbx.users.put("1999", "other");
		SettingsStore.putString(harness.app, "FMCNumberSettings", "call_through_number", "+4930123");
		MCClient main = harness.launchMain();
		// This only waits for a REGISTER to be tried. Its outcome is not checked.
		harness.pump(() -> !harness.pbx.received("REGISTER").isEmpty(), 10000);
		FeaturesMenuActivity status = openSubMenu(openFeaturesPage(main), "Status");
		click(status.getListView(), "Cancel forwarding");
		assertTrue(harness.pump(() -> shadowOf(harness.app).peekNextStartedActivity() != null, 10000));
		Intent call = shadowOf(harness.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The data string is decoded before the comparison. It shows the call-through number, a
		// comma, and then the feature code.
		assertEquals("tel:+4930123,**40", Uri.decode(call.getDataString()));
		assertTrue(harness.pbx.received("INVITE").isEmpty());
	}

	/** An in-call feature that needs a number announces it (**41); Back on the dialer withdraws it (**42). */
	@Test
	public void backOnTheFeatureDialerSends42() throws Exception {
		// Protocol and Wi-Fi are set before launchMain, so the call is placed over them.
		SettingsStore.setProtocol(harness.app, "TCP");
		harness.useWifi(); // VoIP calls go over Wi-Fi (VoIP over 3G is off)
		harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		SipService.getInstance().makeCall("2000");
		// The in-call feature is applied only once the PBX has answered the call.
		assertTrue(harness.pump(() -> !harness.pbx.calls().isEmpty() && "answered".equals(harness.pbx.calls().get(0).state()), 10000));
		// consultation call (**21 before the number), chosen on the call screen
		FeatureManager.apply(FeatureManager.findFeature(103));
		// The announcement goes out as DTMF within the call and not as a new INVITE.
		assertTrue(harness.pump(() -> harness.pbx.dtmf().contains("**41"), 10000));

		DialtactsActivity dialer = Robolectric.buildActivity(DialtactsActivity.class, started(DialtactsActivity.class)).setup().get();
		harness.pump(() -> false, 300);
		// A Back key on the digits field stands for leaving the dialer without a number.
		dialer.findViewById(R.id.digits).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The DTMF log is the failure message. The log must end with **41 followed directly by
		// **42.
		assertTrue(harness.pbx.dtmf(), harness.pump(() -> harness.pbx.dtmf().endsWith("**41**42"), 10000));
	}

	/**
	 * Selects the Features tab and waits 200 ms. It returns the list of the first
	 * FeaturesMenuFragment found, and throws if there is none.
	 */
	private ListView openFeaturesPage(MCClient main) {
		main.getTabManager().selectItem(MCClient.TAB_FEATURES);
		harness.pump(() -> false, 200);
		for (Object f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof FeaturesMenuFragment) {
				return ((FeaturesMenuFragment) f).getListView();
			}
		}
		throw new AssertionError("no Features page");
	}

	/** Clicks the row and opens the sub-menu activity it asks for. */
	private FeaturesMenuActivity openSubMenu(ListView list, String title) {
		click(list, title);
		// This takes the next started intent, so nothing else may have started an activity since
		// the click.
		Intent sub = shadowOf(harness.app).getNextStartedActivity();
		assertEquals("com.jalreto.mcclient.gui.features.FEATURES_MENU_ACTIVITY", sub.getAction());
		return Robolectric.buildActivity(FeaturesMenuActivity.class, sub).setup().get();
	}

	/** The latest start of that activity (earlier starts of others are passed over). */
	private Intent started(Class<?> activity) {
		Intent intent;
		while ((intent = shadowOf(harness.app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
				return intent;
			}
		}
		throw new AssertionError(activity.getSimpleName() + " not started");
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return rows;
	}

	/**
	 * Clicks the first row whose text matches exactly. If there is none, the assertion message
	 * lists every row.
	 */
	private static void click(ListView list, String title) {
		int row = rows(list).indexOf(title);
		assertTrue("no row " + title + " in " + rows(list), row >= 0);
		list.performItemClick(null, row, row);
	}
}
