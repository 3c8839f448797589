/*
 * The static download fetches the file through FmcHttpClient with saving under FILE_NAME turned
 * on. It then reads back the saved copy and checks that it is a feature list before reporting
 * success. The instance download repeats this on a background thread, and only when an earlier
 * download succeeded. It then records the outcome and has FeatureManager reload the features.
 */
package com.jalreto.mcclient.service;

import android.content.Context;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.util.AppUtils;
import com.jalreto.util.FeatureManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Downloads the customized feature file (DTMF feature list) from the feature file URL that OTA
 * provisioned (MiscSettings/feature_file_download_url) and keeps it as feature_c.txt beside the
 * app (files directory and external storage), where FeatureManager reads it.
 */
public final class FeatureDownloader {
	static final String FILE_NAME = "feature_c.txt";

	/**
	 * @param url the feature file URL, or null for the provisioned one
	 * @param callthrough the configuration URL the feature URL came with (not needed for the request)
	 * @return the result, its content the file's text; -4 without a URL
	 */
	public static DownloadResult download(String url, String callthrough) {
		// An explicit url wins; a null or empty one falls back to the provisioned setting, and if
		// that is also empty nothing is requested.
		String source = AppUtils.isNotEmpty(url) ? url
				: SettingsStore.getValue(AppUtils.getContext(), "MiscSettings", "feature_file_download_url");
		if (AppUtils.isEmpty(source)) {
			return new DownloadResult(-4);
		}
		FmcHttpClient client = new FmcHttpClient(source, null, null, null, ClientSettings.isSslVerifyEnabled());
		client.enableFileSave();
		client.setFileName(FILE_NAME);
		DownloadResult result = client.execute();
		Logger.log("FeatureDownloader", "feature file download: " + result.getCode());
		if (!result.isSuccess()) {
			return result;
		}
		// The text is read back from the saved copy in the files directory, so the client must
		// have saved under FILE_NAME before this point.
		String text = readSavedFile();
		if (!AppUtils.isValidFeatureFile(text)) {
			// not a feature list (an error page): it must not replace the features
			SdCardHandler.deleteFile(new File(AppUtils.getContext().getFilesDir(), FILE_NAME));
			SdCardHandler.deleteFile(new File(SdCardHandler.getExternalDir() + FILE_NAME));
			return new DownloadResult(-2, text);
		}
		// Keeps the server's 2xx code, e.g. 200, with the file's text as content.
		return new DownloadResult(result.getCode(), text);
	}

	/** The text of the file the last download saved in the files directory. */
	private static String readSavedFile() {
		File file = new File(AppUtils.getContext().getFilesDir(), FILE_NAME);
		StringBuilder text = new StringBuilder();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			String line;
			while ((line = in.readLine()) != null) {
				text.append(line).append('\n');
			}
		} catch (IOException e) {
			Logger.logException("FeatureDownloader", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.logException("FeatureDownloader", e);
				}
			}
		}
		return text.toString();
	}

	/**
	 * Refreshes a feature file that was downloaded before, quietly, in the background (the first
	 * download is done by FeatureManager, which tells the user).
	 */
	public final void download() {
		if (!ClientSettings.isFeatureFileDownloadSuccess()) {
			return;
		}
		new Thread("FeatureDownloader") {
			@Override
			public void run() {
				Context context = AppUtils.getContext();
				DownloadResult result = download(null, null);
				// The outcome is stored either way, so a failed refresh records failure too.
				SettingsStore.setFeatureFileDownloadSuccess(context, result.isSuccess());
				if (result.isSuccess()) {
					// Both pending flags are set before initFeatures runs, so that call sees them.
					FeatureManager.reloadPending = true;
					FeatureManager.refreshPending = true;
					FeatureManager.initFeatures(context);
				}
			}
		}.start();
	}
}
