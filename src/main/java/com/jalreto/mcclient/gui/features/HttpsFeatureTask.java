package com.jalreto.mcclient.gui.features;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.DownloadResult;
import com.jalreto.mcclient.service.FmcHttpClient;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

/**
 * A task that runs in the background to execute a Https request and update the status.
 */
final class HttpsFeatureTask implements Runnable {

    /**
     * @param activity The activity for which to run this task in the background
     * @param featureIndex The index in the list of features of the feature to be run in the background.
     */
    HttpsFeatureTask(FeaturesMenuActivity activity, int featureIndex) {
        this.activity = activity;
        this.featureIndex = featureIndex;
    }
    
    
    @Override
    public final void run() {
        // ID 0x74 sends the DND-on code; every other index, 0x75 included, sends the off code.
        String httpCode = activity.navigator.getFeatureId(featureIndex) == 0x74L ? 
                AppUtils.getDndEnableCode() : 
                AppUtils.getDndDisableCode();
        FmcHttpClient fh = new FmcHttpClient(httpCode, null, null, null,
        		ClientSettings.isSslVerifyEnabled());
        DownloadResult result = fh.execute();
        if (!result.isSuccess()) {
            // On failure the DND state is left unchanged and only a warning is logged.
            Logger.warn("FeaturesMenuActivity", "dnd feature via https failed");
        }
        else {
        	String response = fh.getContent();
            Logger.info("FeaturesMenuActivity", ": " + result.getCode() + ", response msg: '" + response + "'");
            // The match ignores case but needs the exact text, including " ##". Any other reply
            // leaves the DND state unchanged.
            if (response.equalsIgnoreCase("Enabled ##")) {
                AppUtils.setDndEnabled(true);
            }
            else if (response.equalsIgnoreCase("Disabled ##")) {
                AppUtils.setDndEnabled(false);
            }
        }
    }
    
    
    /*
     * Private fields
     */
    final FeaturesMenuActivity activity;
    final int featureIndex;

}
