/*
 * Each constant carries the string resource id that DownloadResult.getMessage puts before the
 * succeeded or failed text.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.gui.R;

/**
 * What was downloaded: names the download in the result message.
 */
public enum DownloadKind {
	OTA(R.string.menu_ota_download),
	FEATURE_FILE(R.string.menu_feature_download),
	LCR(R.string.menu_lcr_download);

	final int labelId;

	DownloadKind(int labelId) {
		this.labelId = labelId;
	}
}
