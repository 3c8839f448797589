/*
 * Every download path clears the two static flags, builds an OtaConfigLoader from the settings as
 * they are at that moment, and applies it on a new thread; success is read back from
 * OtaConfigLoader's static downloadResult. startDownload is the normal start, doOtaDownload3
 * serves retry and manual setup, and downloadFromUrl waits for the outcome. Prompts are posted
 * through uiHandler, and the dialog listeners call back into this object's package fields and
 * methods.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.DownloadResult;
import com.jalreto.mcclient.service.FmcHttpClient;
import com.jalreto.mcclient.service.ui.FmcAlertDialog;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

/**
 * Runs an OTA configuration download. The configuration is fetched from the stored OTA URL or,
 * without one, from the URL built of the SIP server and account (OtaConfigLoader); when nothing
 * is configured yet, the redirect server is asked for the URL with the user's phone number and
 * PIN. The download and the apply run on a worker thread (OtaSettingsApplier); a failed download
 * offers retry or manual setup when the download was started by the user.
 */
public final class OtaDownloadHelper {

	private static final String TAG = "OtaDownloadHelper";

	/**
	 * Redirect server asked for the configuration URL; "MiscSettings/redirect_server_url" points it
	 * elsewhere. It answers the URL, "WRONG-PIN", "PIN-CLOSE" or nothing.
	 */
	private static final String DEFAULT_REDIRECT_SERVER_URL = "https://redirect.example/redirect.cgi";

	/**
	 * Cleared before each run and set by every setting the configuration writes; still false after
	 * the apply means the configuration was empty.
	 */
	static boolean redirectEnabled = false;

	/** Set while a run applies provisioning messages (Config-SMS, License) of the configuration. */
	static boolean otaInProgress = false;

	/** Switched to the application context when the apply restarts the main activity. */
	Context context;
	final FmcAlertDialog alertDialog;
	final Handler uiHandler = new Handler(Looper.getMainLooper());
	final Handler messageHandler;
	/** Phone number entered for the redirect server. */
	String phoneNumber = "";
	/** The download was started by the user, who is then offered retry or manual setup. */
	private boolean showDialog = false;

	public OtaDownloadHelper(Context context, FmcAlertDialog alertDialog) {
		this.context = context;
		this.alertDialog = alertDialog;
		this.messageHandler = new OtaMessageHandler(this, Looper.getMainLooper());
	}

	/**
	 * Downloads and applies the configuration; without an OTA URL or SIP server the redirect
	 * server is asked for the URL first.
	 */
	public final void startDownload(Context ctx, boolean showDialog, boolean force) {
		// Kept in fields because the worker thread and the posted dialogs read them after this
		// call has returned.
		this.context = ctx;
		this.showDialog = showDialog;
		AppUtils.log(TAG, "startDownload(): showDialog=" + showDialog + ", force=" + force, LogLevel.DEBUG);
		// A stored OTA URL or SIP server, or the mode AppUtils checks first, starts the download
		// at once. Otherwise the phone number prompt runs on the UI thread and leads through the
		// PIN prompt to the redirect server, with force carried along as the retry flag.
		if (AppUtils.isNfonMode() || AppUtils.isNotEmpty(ClientSettings.getOtaUrl())
				|| AppUtils.isNotEmpty(ClientSettings.getSipRegistrar())) {
			doOtaDownload3(ctx, force);
		} else {
			uiHandler.post(new PhoneNumberDialogTask(this, ctx, force));
		}
	}

	/**
	 * Downloads the configuration from the stored OTA URL, or from the URL built of the SIP server
	 * and account.
	 */
	final void doOtaDownload3(Context ctx, boolean retry) {
		this.context = ctx;
		runDownload(ClientSettings.getOtaUrl(), retry);
	}

	/**
	 * Downloads the configuration from the given URL and waits until the download and apply end.
	 *
	 * @return true if the download succeeded
	 */
	public final boolean downloadFromUrl(String url) {
		// An empty URL fails at once, before any thread starts or the static flags are touched.
		if (AppUtils.isEmpty(url)) {
			AppUtils.log(TAG, "downloadFromUrl(): no url", LogLevel.WARNING);
			return false;
		}
		try {
			// join blocks until download and apply have ended, so this must not run on the UI
			// thread; an interrupt returns false while the worker goes on.
			runDownload(url, false).join();
		} catch (InterruptedException e) {
			return false;
		}
		return OtaConfigLoader.downloadResult != null && OtaConfigLoader.downloadResult.isSuccess();
	}

	private Thread runDownload(String url, final boolean retry) {
		// Cleared before the new loader exists, so nothing left from an earlier run counts for
		// this one.
		redirectEnabled = false;
		otaInProgress = false;
		final OtaConfigLoader loader = new OtaConfigLoader(context, url, ClientSettings.getSipRegistrar(),
				ClientSettings.getHttpsPort(), ClientSettings.getSipUsername(), ClientSettings.getSipPassword());
		// The applier prepares a Looper, so it gets a thread of its own.
		Thread thread = new Thread(TAG) {
			@Override
			public void run() {
				new OtaSettingsApplier(OtaDownloadHelper.this, loader).run();
				otaInProgress = false;
				DownloadResult result = OtaConfigLoader.downloadResult;
				// Only user-started runs get the failure dialog; a null result counts as failure,
				// and retry is handed to the dialog unchanged.
				if (showDialog && (result == null || !result.isSuccess())) {
					uiHandler.post(new OtaFailureDialogRunnable(OtaDownloadHelper.this, context, retry));
				}
			}
		};
		thread.start();
		return thread;
	}

	/**
	 * Asks the redirect server for the configuration URL of a phone number; runs off the UI
	 * thread.
	 *
	 * @return the URL, "WRONG-PIN", "PIN-CLOSE", or "" if the server gave no answer
	 */
	final String getOtaUrlFromPin(String pin, String phoneNr, String serverUrl) {
		// The separator depends on an existing query: "srv" becomes "srv?phone=..." and "srv?k=1"
		// with phone 0123 and PIN 42 becomes "srv?k=1&phone=0123&pin=42".
		String request = serverUrl + (serverUrl.contains("?") ? "&" : "?") + "phone=" + AppUtils.urlEncode(phoneNr)
				+ "&pin=" + AppUtils.urlEncode(pin);
		FmcHttpClient client = new FmcHttpClient(request, "", "", null, ClientSettings.isSslVerifyEnabled());
		client.disableDigestAuth();
		DownloadResult result = client.execute();
		if (!result.isSuccess() || client.getContent() == null) {
			AppUtils.log(TAG, "redirect server failed: " + result.getCode(), LogLevel.WARNING);
			return "";
		}
		// Only the trimmed text before the first " ##" counts: "srv/cfg ##note" gives "srv/cfg".
		String answer = client.getContent().split(" ##")[0].trim();
		// Only a real URL updates the last download's phone number; the two error answers and an
		// empty answer leave it as it was.
		if (AppUtils.isNotEmpty(answer) && !"WRONG-PIN".equalsIgnoreCase(answer) && !"PIN-CLOSE".equalsIgnoreCase(answer)) {
			SettingsStore.setLastOtaDownloadPhoneNumber(context, phoneNr);
		}
		return answer;
	}

	/** The redirect server's address. */
	static String getRedirectServerUrl(Context ctx) {
		return SettingsStore.getValue(ctx, "MiscSettings", "redirect_server_url", DEFAULT_REDIRECT_SERVER_URL);
	}
}
