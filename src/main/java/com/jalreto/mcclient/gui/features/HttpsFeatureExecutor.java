/*
 * Sends one do-not-disturb request over HTTPS off the UI thread and stores the outcome. The
 * feature id picks the URL, FmcHttpClient fetches it, and the response body sets the stored DND
 * state.
 */
package com.jalreto.mcclient.gui.features;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.DownloadResult;
import com.jalreto.mcclient.service.FmcHttpClient;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

final class HttpsFeatureExecutor implements Runnable {

	final FeaturesMenuFragment fragment;

	final long featureId;

	HttpsFeatureExecutor(FeaturesMenuFragment fragment, long featureId) {
		this.fragment = fragment;
		this.featureId = featureId;
	}

	@Override
	public final void run() {
		String url;
		// Only id 116 selects the enable URL. Any other id, including 117, takes the disable URL.
		if (featureId == 116L) {
			url = AppUtils.getDndEnableCode();
		}
		else { // presume featureId == 117
			url = AppUtils.getDndDisableCode();
		}
		FmcHttpClient client =
			new FmcHttpClient(url, null, null, null, ClientSettings.isSslVerifyEnabled());
		DownloadResult res = client.execute();
		if (!res.isSuccess()) {
			Logger.warn("FeaturesMenuFragment", "dnd feature via https failed");
		}
		else {
			String content = client.getContent();
			Logger.log("FeaturesMenuFragment", ": " + res.getCode() + ", response msg: '" + content + "'");
			// Matching ignores case. Any other body, or a failed request, leaves the stored DND
			// state unchanged.
			if (content.equalsIgnoreCase("Enabled ##")) {
				AppUtils.setDndEnabled(true);
			}
			else if (content.equalsIgnoreCase("Disabled ##")) {
				AppUtils.setDndEnabled(false);
			}
		}
	}
}
