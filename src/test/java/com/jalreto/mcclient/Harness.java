package com.jalreto.mcclient;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.pbx.ContactsProviderStandIn;
import com.jalreto.pbx.PbxStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the client as Android would, against the PBX stand-in on loopback: the start command and
 * the tests share it. Android's part is played here: the providers Robolectric lacks, the service
 * the manifest declares (created, bound and started when the GUI asks), the main looper.
 */
public final class Harness {
	public static final String USER = "1001";
	public static final String PASSWORD = "secret";

	public final Application app = RuntimeEnvironment.getApplication();
	public final PbxStandIn pbx;
	public ServiceController<SipService> service;
	public ActivityController<MCClient> main;

	public Harness() throws Exception {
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

	/** Creates the service and offers its binder to whoever binds it, as the manifest declares it. */
	public SipService createService() {
		if (service == null) {
			service = Robolectric.buildService(SipService.class).create();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
					service.get().onBind(new Intent(app, SipService.class)));
		}
		return service.get();
	}

	/** Launches MCClient from the launcher intent, with the service ready to be bound. */
	public MCClient launchMain() {
		createService();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		main = Robolectric.buildActivity(MCClient.class, launch).setup();
		return main.get();
	}

	/** Starts the service directly (as the GUI or a receiver would) and delivers the start. */
	public SipService startService() {
		createService();
		app.startService(new Intent(app, SipService.class));
		pump(() -> true, 0);
		return service.get();
	}

	/** Lets Android work (started services delivered, main looper run) until the condition holds. */
	public boolean pump(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (service != null && SipService.class.getName().equals(started.getComponent().getClassName())) {
					service.withIntent(started).startCommand(0, 1);
				}
			}
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean() || System.currentTimeMillis() >= end) {
				return done.getAsBoolean();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return done.getAsBoolean();
			}
		}
	}

	/** Waits until the PBX stand-in holds the client's registration. */
	public boolean awaitRegistered(long timeoutMs) {
		return pump(() -> pbx.contact(USER) != null, timeoutMs);
	}

	public void stop() {
		pbx.stop();
	}
}
