/*
 * Checks the home-screen widget by letting Robolectric's widget manager host a widget for the
 * provider and reading its rendered view back after each update. Two shadows registered through
 * @Config bring the test closer to a device: WidgetHost sends provider-wide updates to every
 * widget id, and SystemPendingIntent copies the service intent when a PendingIntent is made. The
 * test creates the widget status service itself, stores it on the harness, and only then launches
 * the client and waits for registration.
 */
package com.jalreto.mcclient.gui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.widget.MCClientWidgetProvider;
import com.jalreto.mcclient.widget.WidgetFeatures;
import com.jalreto.mcclient.widget.WidgetStatusService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPendingIntent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget: status icon, badges, buttons, the features panel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WidgetTest.WidgetHost.class, WidgetTest.SystemPendingIntent.class })
public class WidgetTest {
	/**
	 * The launcher's part: an update sent for the provider reaches each of its widgets (Robolectric's
	 * widget manager only takes updates addressed to widget ids).
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Looks up the provider's widget ids and passes the views to the id-based overload,
			// which Robolectric's manager does record.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** The system keeps a copy of a service intent when it makes a PendingIntent (Robolectric keeps the object). */
	@Implements(PendingIntent.class)
	public static class SystemPendingIntent extends ShadowPendingIntent {
		@Implementation
		protected static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
			// The copy keeps each PendingIntent's intent as it was when it was made; without it, a
			// later change by the caller to the same Intent object would also change the one the
			// PendingIntent holds.
			return ShadowPendingIntent.getService(context, requestCode, new Intent(intent), flags);
		}
	}

	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	private int icon(View widget, int id) {
		// Returns the resource id the ImageView's drawable was created from, so icons compare
		// directly with R.drawable ids.
		return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The activity a tap on a widget button ends in. */
	private Intent tap(View widget, int id) {
		// A click sends the button's PendingIntent, so a pump follows before the next started
		// activity is taken from the application's shadow; an earlier unread start would come back
		// first.
		widget.findViewById(id).performClick();
		harness.pump(() -> true, 0);
		return shadowOf(harness.app).getNextStartedActivity();
	}

	@Test
	public void widgetMirrorsStatusAndBadgesAndItsButtonsOpenTheClient() throws Exception {
		SettingsStore.putString(harness.app, "FMCNumberSettings", "voice_mail_number", "800");
		harness.widget = Robolectric.buildService(WidgetStatusService.class).create();
		harness.launchMain();
		assertTrue(harness.awaitRegistered(60000));

		AppWidgetManager manager = AppWidgetManager.getInstance(harness.app);
		// The widget is created after registration; the ready icon is still polled for, because
		// updates reach the widget asynchronously.
		int id = shadowOf(manager).createWidget(MCClientWidgetProvider.class, R.layout.widget);
		harness.pump(() -> true, 0);
		View widget = shadowOf(manager).getViewFor(id);
		// The view is fetched again on every poll rather than reusing widget, so the poll sees
		// later updates.
		assertTrue(harness.pump(() -> icon(shadowOf(manager).getViewFor(id), R.id.widget_btn_client) == R.drawable.widget_ap_ready, 10000));

		harness.pbx.notifyVoicemail(Harness.USER, 2, 1);
		// The badge must show the first count passed to the PBX, here 2, before the indicators are
		// checked.
		assertTrue(harness.pump(() -> "2".equals(String.valueOf(((TextView) shadowOf(manager).getViewFor(id)
				.findViewById(R.id.widget_btn_voicemail_nr)).getText())), 30000));
		// widget is fetched again so the indicator checks read the view after the badge update.
		widget = shadowOf(manager).getViewFor(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_btn_voicemail_indicator).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.widget_btn_call_log_indicator).getVisibility());

		// The call-log button must start MCClient on the history tab, the client button must start
		// MCClient, and the features button must start WidgetFeatures.
		Intent history = tap(widget, R.id.widget_btn_call_log);
		assertEquals(MCClient.class.getName(), history.getComponent().getClassName());
		assertEquals(MCClient.TAB_HISTORY, history.getStringExtra(MCClient.EXTRA_TAB_NAME));
		Intent client = tap(widget, R.id.widget_btn_client);
		assertEquals(MCClient.class.getName(), client.getComponent().getClassName());
		Intent panel = tap(widget, R.id.widget_btn_features);
		assertEquals(WidgetFeatures.class.getName(), panel.getComponent().getClassName());
		// The features panel is built from the started intent; its DND row must be visible.
		WidgetFeatures features = Robolectric.buildActivity(WidgetFeatures.class, panel).setup().get();
		assertEquals(View.VISIBLE, features.findViewById(R.id.linearLayoutDND).getVisibility());
	}
}
