package com.jalreto.mcclient.settings;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.SmsIntentReceiver;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.LicenseManager;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.pbx.PbxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Provisioning by SMS: the client reopens with the message and applies its fields. */
@RunWith(RobolectricTestRunner.class)
public class SmsProvisioningTest {
	private static final String SENDER = "+491701234567";
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The SMS arrives while the client runs: it is closed and reopened with the settings flag. */
	private MCClient reopenedBy(String body) {
		Sms.receive(harness.app, SENDER, body);
		ShadowLooper.idleMainLooper();
		Intent reopen = null;
		for (Intent next; (next = shadowOf(harness.app).getNextStartedActivity()) != null; ) {
			if (MCClient.class.getName().equals(next.getComponent().getClassName())) {
				reopen = next;
			}
		}
		assertTrue(reopen.getBooleanExtra("com.jalreto.mcclient.service.ENTERPRISE_AASTRA_SETTINGS", false));
		assertEquals(body, SmsIntentReceiver.getLastMessageBody());
		assertEquals(SENDER, SmsIntentReceiver.getSenderAddress());
		harness.main = Robolectric.buildActivity(MCClient.class, reopen).setup();
		return harness.main.get();
	}

	@Test
	public void generalSettingsSmsAppliedAfterConfirm() {
		harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		Sms.receive(harness.app, SENDER, "Meeting,at 10");
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(harness.app).getNextStartedActivity());

		// auto login, user call number, PIN, PBX dial-in, voicemail, ..., MTC (8th), ..., dial mode (19th)
		reopenedBy("Aastra_MC_Config,27872C,1,4711,1234,0711,8000,-1,-1,0712,-1,-1,-1,-1,-1,-1,0,-1,-1,-1,0,-1,-1,-1,-1");
		AlertDialog confirm = Dialogs.titled(harness, R.string.aastra_config_settings_received_title);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals("4711", ClientSettings.getAastraUserCallNumber());
		assertEquals("1234", ClientSettings.getAastraPin());
		assertEquals("0711", ClientSettings.getCallThroughNumber());
		assertEquals("8000", ClientSettings.getVoiceMailNumber(harness.app));
		assertEquals("0712", ClientSettings.getMtcNumber());
		assertEquals(1, ClientSettings.getDialMode());
		Dialogs.titled(harness, R.string.aastra_settings_restart_client_title);
	}

	@Test
	public void networkSettingsSmsStoredAndLcrDownloadStarted() {
		SettingsStore.putString(harness.app, "LcrSettings", "lcr_download_url",
				"https://" + PbxStandIn.HOST + ":" + harness.pbx.httpsPort() + "/lcr?calling=" + Harness.USER);
		harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		// LCR on, calling number kept, callback server, LCR server kept, operator dialling, ECN, interval, travel SIM
		reopenedBy("Aastra_MC_Config,27873C,1,-1,127.0.0.1,8080,-1,-1,0,112,-1,1");

		// applied by the reopened client's start checks
		assertTrue(harness.pump(() -> !harness.pbx.received("/lcr").isEmpty(), 20000));
		assertTrue(ClientSettings.isLcrEnabled());
		assertEquals("127.0.0.1", ClientSettings.getAastraCbServerHost());
		assertEquals("8080", ClientSettings.getAastraCbServerPort());
		assertEquals("112", ClientSettings.getAastraEcnNumber());
		assertTrue(ClientSettings.isAastraTravelSim());
	}

	@Test
	public void downloadConfigSmsRunsTheOtaDownloadAndNotifies() {
		harness.pbx.config.put("Moc-Number", "0711");
		String url = "https://" + PbxStandIn.HOST + ":" + harness.pbx.httpsPort() + "/cc.cgi?a=get_config&u=" + Harness.USER;
		harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		int registers = harness.pbx.received("REGISTER").size();
		reopenedBy("Aastra_MC_Config,27874C,1," + url);

		assertTrue(harness.pump(() -> "0711".equals(ClientSettings.getCallThroughNumber()), 20000));
		// the new configuration is used: the client registers again
		assertTrue(harness.awaitRegisteredAgain(registers, 20000));
		assertEquals(url, ClientSettings.getOtaUrl());
		assertTrue(harness.pump(() -> notified("OTA download succeeded"), 20000));
	}

	/** A download config SMS whose URL nothing answers: the notification tells that the download failed. */
	@Test
	public void downloadConfigSmsWithADeadUrlNotifiesTheFailure() throws Exception {
		int deadPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		reopenedBy("Aastra_MC_Config,27874C,1,https://" + PbxStandIn.HOST + ":" + deadPort + "/cc.cgi?a=get_config");
		assertTrue(harness.pump(() -> notified("OTA download failed"), 20000));
		assertFalse(notified("OTA download succeeded"));
	}

	private boolean notified(String text) {
		NotificationManager nm = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(text)) {
				return true;
			}
		}
		return false;
	}

	/** A licence SMS whose digest does not match its sender is refused; the trial goes on. */
	@Test
	public void licenceSmsWithAWrongDigestIsRefused() throws Exception {
		harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		reopenedBy("Aastra_MC_License,27872L,MTIzNDU=,0123456789abcdef0123456789abcdef");

		Dialogs.titled(harness, R.string.aastra_settings_download_failure_title);
		assertEquals("", SettingsStore.getValue(harness.app, "LicensingSettings", "license_key", ""));
		assertFalse(LicenseManager.hasKey());
		assertFalse(SipService.isActivated);
		assertTrue(harness.service.get().getBinder().isActivationNeeded());
	}
}
