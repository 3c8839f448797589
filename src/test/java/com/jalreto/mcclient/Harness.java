package com.jalreto.mcclient;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.Window;

import com.jalreto.RadioManager.Service.NetworkManagerService;
import com.jalreto.mcclient.contacts.DialtactsActivity;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.media.AudioHandler;
import com.jalreto.mcclient.service.DialerHandler;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.widget.WidgetStatusService;
import com.jalreto.pbx.ContactsProviderStandIn;
import com.jalreto.pbx.PbxStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the client as Android would, against the PBX stand-in on loopback: the start command and
 * the tests share it. Android's part is played here: the providers Robolectric lacks, the service
 * the manifest declares (created, bound and started when the GUI asks), the main looper.
 */
public final class Harness {
	public static final String USER = "1001";
	public static final String PASSWORD = "secret";

	/**
	 * Robolectric's application for the current test. All settings writes, service starts and
	 * provider queries go through it.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	public final PbxStandIn pbx;
	public ServiceController<SipService> service;
	public ActivityController<MCClient> main;

	public Harness() throws Exception {
		// a new process: nothing left over from an earlier test in this JVM (a late thread of it
		// may have made the audio handler on that test's app; a feature call or number entry; a GSM
		// call's dialer switch; the fresh-install mark of a first start)
		AudioHandler.release();
		SipService.callLocked = false;
		SipService.cardDismissPending = false;
		SipService.skipNumberCheck = false;
		MCClient.numberEntryMode = false;
		DialtactsActivity.sRedirectRequested = false;
		DialerHandler.setHandlingEnabled(true);
		ClientSettings.settingsAvailable = true;
		// Installs a silent microphone (every sample 0) by default. A test can call microphone
		// again with its own samples.
		microphone(i -> 0);
		pbx = PbxStandIn.start();
		pbx.users.put(USER, PASSWORD);
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, CallLog.AUTHORITY);
		// The settings a user types in the SIP settings screen.
		SettingsStore.setRegistrar(app, PbxStandIn.HOST);
		SettingsStore.setSipPort(app, String.valueOf(pbx.sipPort()));
		SettingsStore.setProtocol(app, "UDP");
		SettingsStore.setSipUsername(app, USER);
		SettingsStore.setSipPassword(app, PASSWORD);
		SettingsStore.setHttpsPort(app, String.valueOf(pbx.httpsPort()));
	}

	/**
	 * Gives the program a microphone that keeps real time, as a device's does (8 kHz: 20 ms of
	 * audio take 20 ms), hearing the given sample at each position.
	 */
	public static void microphone(IntUnaryOperator sample) {
		// The provider builds a new source for each AudioRecord, each with its own position
		// counter, so every recording begins again at sample 0.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			private int position = 0;

			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					buffer[offset + i] = (short) sample.applyAsInt(position++);
				}
				try {
					// At 8 samples per millisecond, size/8 is the read's duration in milliseconds:
					// 160 samples sleep 20 ms. Integer division drops the remainder, so a read of
					// fewer than 8 samples returns at once.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the reading thread can still see it after
					// this read returns.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/** Creates the service and offers its binder to whoever binds it, as the manifest declares it. */
	public SipService createService() {
		// Repeat calls return the service already made, which lets launchMain and startService
		// both call this.
		if (service == null) {
			service = Robolectric.buildService(SipService.class).create();
			// Robolectric does not bind on its own. Registering the binder from onBind here means
			// any later bindService for SipService receives this instance's binder.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
					service.get().onBind(new Intent(app, SipService.class)));
			// With a zero timeout, pump makes exactly one pass: it delivers all queued start
			// intents and idles the main looper once.
			if (wifi) {
				// the network service SipService starts reports the Wi-Fi before the engine registers
				pump(() -> true, 0);
			}
		}
		return service.get();
	}

	/** Launches MCClient from the launcher intent, with the service ready to be bound. */
	public MCClient launchMain() {
		createService();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start, post-create, resume and visible, so the activity is resumed
		// and visible when this returns.
		main = Robolectric.buildActivity(MCClient.class, launch).setup();
		return main.get();
	}

	/** Starts the service directly (as the GUI or a receiver would) and delivers the start. */
	public SipService startService() {
		createService();
		// Robolectric only queues this intent. The single pump pass then hands it to the service's
		// onStartCommand.
		app.startService(new Intent(app, SipService.class));
		pump(() -> true, 0);
		return service.get();
	}

	/** The network service, run (when SipService starts it) once a test has put the device on Wi-Fi. */
	public ServiceController<NetworkManagerService> network;
	/**
	 * Set only by useWifi. pump builds and feeds NetworkManagerService only while this is true;
	 * otherwise that service's start intents are taken off the queue and dropped.
	 */
	private boolean wifi;

	/** Puts the device on Wi-Fi before the start; the network service that SipService starts reports it. */
	public void useWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes a connected Wi-Fi network the active one and gives it a -50 dBm signal. The sticky
		// broadcast also reaches receivers that register later.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setRssi(-50);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		wifi = true;
	}

	/** The widget's status service, run when a test has created it (a home-screen widget is placed). */
	public ServiceController<WidgetStatusService> widget;

	/**
	 * Lets Android work (started services delivered, main looper run, its clock moved on with the
	 * real time so that delayed tasks run when due) until the condition holds.
	 */
	public boolean pump(BooleanSupplier done, long timeoutMs) {
		// Each pass first drains every queued startService intent, then idles the main looper by
		// the wall time elapsed since the previous pass, so delayed tasks run roughly when due.
		// For example, a pass 60 ms after the last one moves the looper clock forward 60 ms.
		long last = System.currentTimeMillis();
		long end = last + timeoutMs;
		while (true) {
			Intent started;
			// Any intent that matches none of the branches below is removed from the queue and
			// dropped.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (service != null && SipService.class.getName().equals(started.getComponent().getClassName())) {
					// Every delivery uses no flags and start id 1.
					service.withIntent(started).startCommand(0, 1);
				} else if (wifi && NetworkManagerService.class.getName().equals(started.getComponent().getClassName())) {
					if (network == null) {
						// Created from the first start intent, then reused for later ones.
						network = Robolectric.buildService(NetworkManagerService.class, started).create();
					}
					network.withIntent(started).startCommand(0, 1);
				} else if (widget != null && WidgetStatusService.class.getName().equals(started.getComponent().getClassName())) {
					widget.withIntent(started).startCommand(0, 1);
				}
			}
			long now = System.currentTimeMillis();
			ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
			last = now;
			// The condition is tested only after a pass's work, so even a zero timeout does one
			// full pass. The return value is the condition itself, not a timeout flag.
			if (done.getAsBoolean() || System.currentTimeMillis() >= end) {
				return done.getAsBoolean();
			}
			try {
				// The 50 ms pause between passes gives the client's own threads time to work.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and returns the condition's current value.
				return done.getAsBoolean();
			}
		}
	}

	/**
	 * Picks an item of an activity's options menu as a user would: the window asks the activity
	 * for its menu, prepares it, and hands on the chosen item. False when the menu has no such item.
	 */
	public static boolean selectMenuItem(Activity activity, int itemId) {
		// Calls onCreatePanelMenu and then onPreparePanel, the order in which a window fills a
		// menu and prepares it before showing it.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(itemId);
		// A hidden item counts as absent. Otherwise the result is whatever the activity returns
		// for the selection.
		return item != null && item.isVisible() && activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** Waits until the PBX stand-in holds the client's registration. */
	public boolean awaitRegistered(long timeoutMs) {
		return pump(() -> pbx.contact(USER) != null, timeoutMs);
	}

	/**
	 * Waits until the client has registered anew since the PBX had seen the given number of
	 * REGISTERs (an un-REGISTER does not count): a re-register restarts the SIP engine.
	 */
	public boolean awaitRegisteredAgain(int registersBefore, long timeoutMs) {
		return pump(() -> pbx.received("REGISTER").stream().skip(registersBefore)
				.anyMatch(r -> !"0".equals(r.header("Expires"))) && pbx.contact(USER) != null, timeoutMs);
	}

	/** Adds a contact to the address book as the system's contacts app would; returns its contact id. */
	public long addContact(String name, String workNumber, String imAddress) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// A raw contact with a null account type. Each data row below refers back to it through
		// index 0 of this batch.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, workNumber)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK).build());
		if (imAddress != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.DATA, imAddress).build());
		}
		// The id is parsed from the URI returned for the first operation, the raw-contact insert.
		return ContentUris.parseId(app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
	}

	/**
	 * Ends the test's app as Android would: the main screen and the service are destroyed (releasing
	 * the listeners and what they loaded, which static fields would otherwise carry into the next
	 * test), then the stand-in stops.
	 */
	public void stop() {
		if (main != null) {
			main.close();
		}
		// The service is destroyed only while SipService.getContext() still returns this instance.
		if (service != null && SipService.getContext() == service.get()) {
			service.destroy();
		}
		pbx.stop();
	}
}
