/*
 * Reports the outcome of a feature-file download and, on success, reloads the feature list. run()
 * picks its message from whether the user started the download, whether a listener exists and
 * whether the returned feature text is valid, then sets FeatureManager's reload flags and calls
 * initFeatures.
 */
package com.jalreto.util;

import android.content.Context;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.DownloadKind;
import com.jalreto.mcclient.service.DownloadResult;
import com.jalreto.mcclient.service.ui.AlertListener;

final class FeatureDownloadCallback implements Runnable {

	final Context context;
	final DownloadResult result;
	final boolean userInitiated;
	final AlertListener listener;
	
	FeatureDownloadCallback(Context context, DownloadResult result, 
							boolean userInitiated, AlertListener listener) {
		this.context = context;
		this.result = result;
		this.userInitiated = userInitiated;
		this.listener = listener;
	}
	
	@Override
	public final void run() {
		// Without a context nothing is shown and the features are not reloaded.
		if (context != null) {
			String featuresFile = result.getFile(DownloadKind.FEATURE_FILE);
			if (userInitiated) {
				// The listener gets the message only for a failed download; otherwise, or with no
				// listener, AppUtils shows it. A valid file string is shown as is, an invalid one
				// as the download-failed text.
				if (listener != null && result.isSuccess() == false) {
	   				if (AppUtils.isValidFeatureFile(featuresFile)) {
    					listener.showMessage(featuresFile);
                    }	 
					else {
    					listener.showMessage(new StringBuilder()
		    				.append(context.getString(R.string.menu_feature_download)).append(" ")
                    		.append(context.getString(R.string.download_failed))
		    				.toString());
				}
  				} else if (AppUtils.isValidFeatureFile(featuresFile)) {
  					AppUtils.showMessage(context, featuresFile, null);
				} else {
                    AppUtils.showMessage(context, new StringBuilder()
                        .append(context.getString(R.string.menu_feature_download)).append(" ")
                        .append(context.getString(R.string.download_failed))
                        .toString(), null);
				}
			} else {
				// A background download only reports whether a valid file came.
				AppUtils.showMessage(context, new StringBuilder()
					.append(context.getString(R.string.menu_feature_download)).append(" ")
					.append(context.getString(AppUtils.isValidFeatureFile(featuresFile)
							? R.string.download_succeed : R.string.download_failed))
					.toString(), null);
			}
			// The reload depends only on isSuccess and not on the validity check above, so a
			// successful result whose file string fails validation still reloads.
			if (result.isSuccess()) {
				FeatureManager.reloadPending = true;
				FeatureManager.refreshPending = true;
				FeatureManager.initFeatures(context);
			}
		}
	}
}
