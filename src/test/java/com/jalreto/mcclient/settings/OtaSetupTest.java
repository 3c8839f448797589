package com.jalreto.mcclient.settings;

import android.app.AlertDialog;
import android.widget.EditText;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsScreen;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.pbx.PbxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * OTA set-up when the client knows no server: the redirect server turns phone number and
 * PIN into the configuration URL; a failed download offers retry and manual entry of the account.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaSetupTest {
	private Harness harness;
	private String configUrl;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		harness.pbx.config.put("Moc-Number", "0711");
		configUrl = "https://" + PbxStandIn.HOST + ":" + harness.pbx.httpsPort() + "/cc.cgi?a=get_config&u=" + Harness.USER;
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	private AlertDialog failureDialog() {
		return Dialogs.shown(harness, d -> harness.app.getString(R.string.retry).equals(d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()));
	}

	/** Waits for the next dialog the client shows. */
	private AlertDialog nextDialog(AlertDialog previous) {
		harness.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != previous);
		return dialog;
	}

	private AlertDialog answer(AlertDialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.redir_server_dlg_phonenr_field)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	private void startOta() {
		SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		assertTrue(Harness.selectMenuItem(screen, 2));
	}

	@Test
	public void phoneNumberAndPinGiveTheConfigurationUrl() {
		SettingsStore.setRegistrar(harness.app, "");
		SettingsStore.putString(harness.app, "MiscSettings", "redirect_server_url",
				"https://" + PbxStandIn.HOST + ":" + harness.pbx.httpsPort() + "/redirect.cgi");
		harness.pbx.redirects.put("0301234567", new String[] {"4321", configUrl});
		harness.pbx.config.put("Registrar-Host", PbxStandIn.HOST);
		harness.startService();
		startOta();

		AlertDialog phone = answer(nextDialog(null), "0301234567");
		AlertDialog wrong = nextDialog(answer(nextDialog(phone), "1111"));
		assertEquals("Wrong Pin!", shadowOf(wrong).getMessage().toString());
		wrong.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		answer(nextDialog(wrong), "4321");

		assertTrue(harness.pump(() -> "0711".equals(ClientSettings.getCallThroughNumber()), 20000));
		assertEquals(configUrl, ClientSettings.getOtaUrl());
		assertEquals(PbxStandIn.HOST, ClientSettings.getSipRegistrar());
		assertEquals("0301234567", SettingsStore.getLastOtaDownloadPhoneNumber(harness.app));
	}

	@Test
	public void failedDownloadIsRetriedThenTheAccountEnteredByHand() {
		SettingsStore.setSipPassword(harness.app, "mistyped");
		harness.startService();
		startOta();

		AlertDialog failed = failureDialog();
		assertTrue(shadowOf(failed).getMessage().toString().startsWith(harness.app.getString(R.string.ota_download_failed)));
		int requests = harness.pbx.received("/cc.cgi").size();
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(harness.pump(() -> harness.pbx.received("/cc.cgi").size() > requests, 15000));
		AlertDialog again = failureDialog();
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		AlertDialog manual = Dialogs.shown(harness, d -> d.findViewById(R.id.ota_url_manual_password) != null);
		EditText password = (EditText) manual.findViewById(R.id.ota_url_manual_password);
		assertEquals("mistyped", password.getText().toString());
		password.setText(Harness.PASSWORD);
		manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(harness.pump(() -> "0711".equals(ClientSettings.getCallThroughNumber()), 20000));
		assertEquals(Harness.PASSWORD, ClientSettings.getSipPassword());
	}
}
