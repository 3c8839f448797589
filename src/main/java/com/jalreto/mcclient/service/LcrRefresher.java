/*
 * Downloads the LCR file to lcr.dat over HTTPS and can repeat that download every configured
 * number of days. downloadLcr picks a URL in priority order: a valid argument, then the stored
 * lcr_download_url setting, then a URL from buildLcrUrl when isAmc() holds and the client is not
 * license exempt. It hands that URL to an FmcHttpClient with the account credentials and retries
 * once on code -5. startPeriodicRefresh reads the interval setting and schedules an LcrRefreshTask
 * on a fresh Timer. timer and refreshTask are static, so all instances share one schedule.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.aastracrypt.AastraCrypt;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.util.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is responsible for all LCR related matters. It downloads a new
 * LCR file, either from the URL given as parameter, from the URL provided in
 * the settings or from the configured LCR server, and refreshes it
 * periodically.
 */
public final class LcrRefresher {

    /**
     * TAG for logging
     */
    private static final String TAG = "LcrRefresher";

    /**
     * Timer used for the periodic refresh
     */
    private static Timer timer;

    /**
     * Task that refreshes the LCR
     */
    private static TimerTask refreshTask = null;

    /**
     * URL pattern for LCR download
     */
    @Deprecated private static final String DOWNLOAD_URL_FORMAT =
            "https://%s:%s/cc.cgi?u=%s&pw=%s&a=download_lcr";

    /**
     * Download the latest LCR files
     * 
     * @param lcrDownloadUrl URL to download from, used if it is valid
     * @return result of the download, -4 if no URL is available
     */
    public static DownloadResult downloadLcr(String lcrDownloadUrl) {
        // The default key is passed to the HTTP client for the first two URL sources; only the
        // server-built URL below sets it to null.
        String key = AastraCrypt.getKey();
        String desMCS = null;
        /**
         * First priority: use the URL given as parameter
         */
        if (AppUtils.isNotEmpty(lcrDownloadUrl)
                && AppUtils.isValidUrl(lcrDownloadUrl)) {
            desMCS = lcrDownloadUrl;
        } else if (AppUtils.isNotEmpty(SettingsStore.getValue(AppUtils.getContext(), "LcrSettings", "lcr_download_url"))) {
            desMCS = SettingsStore.getValue(AppUtils.getContext(), "LcrSettings", "lcr_download_url");
        } else if (AppUtils.isAmc() && !ClientSettings.isLicenseExempt()) {
            desMCS = buildLcrUrl();
            // The server-built URL is requested without a key.
            key = null;
        }

        // so, finally we will get the lcr by the url.

        if (AppUtils.isEmpty(desMCS)) {
            // Reached when no source gave a URL, e.g. no valid argument, no stored URL and isAmc()
            // false, or buildLcrUrl returned null after a notification.
            return new DownloadResult(-4);
        }
        FmcHttpClient httpClient =
                new FmcHttpClient(desMCS, ClientSettings.getUsername(), ClientSettings.getPassword(), key,
                        ClientSettings.isSslVerifyEnabled());
        httpClient.enableFileSave();
        // Every source uses the same file name, lcr.dat.
        httpClient.setFileName(getLcrFileName());

        DownloadResult downloadResult = httpClient.execute();
        // retry once for result code -5
        if (downloadResult.getCode() == -5) {
            httpClient.setUrl(desMCS);
            httpClient.clearKey();
            downloadResult = httpClient.execute();
        }
        Logger.log(TAG, "the success is: " + downloadResult.isSuccess());
        return downloadResult;
    }

    /**
     * Builds the legacy LCR download URL from the registration settings
     * 
     * @return the download URL
     */
    @Deprecated private static String buildDownloadUrl() {

        String userName = null;
        String password = null;
        String hostName = null;
        String amcPort = null;

        try {

            userName = ClientSettings.getUsername();
            password = ClientSettings.getPassword();

            hostName = ClientSettings.getSipServerHost();
            amcPort = ClientSettings.getSipServerPort();
        } catch (Exception e) {
            AppUtils.logException(TAG, e);
        }

        // If reading a setting throws, the values not yet read stay null and String.format writes
        // them as the text null.
        return String.format(DOWNLOAD_URL_FORMAT, hostName, amcPort, userName,
                AppUtils.hashPassword(password));
    }

    /**
     * forming the LCR download URL on AMC
     * 
     * @return the URL, or null if host or calling number are missing
     */
    private static String buildLcrUrl() {

        // URL structure is protocol://lcrHost:customPort/amc/lcr?calling=number
        String lcrDownloadUrl = null;
        String amcHost;
        String amcCustomPort;
        String concatSipUserString;
        // Each missing required setting is reported to the user in a notification before null is
        // returned.
        Notifier appNot = new Notifier(AppUtils.getContext());
        try {

            amcHost = ClientSettings.getLcrServerHost();
            if (AppUtils.isEmpty(amcHost)) {
                appNot.showErrorNotification("Cannot do LCR download, no LCR Server Host specified");
                return lcrDownloadUrl;
            }

            // the port is optional
            amcCustomPort = ClientSettings.getLcrServerPort();

            // A missing port only raises a notification; the URL is still built, just without a
            // port part.
            if (AppUtils.isEmpty(amcCustomPort)) {
                appNot.showErrorNotification("no LCR Server Port specified");
            }

            concatSipUserString = ClientSettings.getCallingNumber();

            if (AppUtils.isEmpty(concatSipUserString)) {
                appNot.showErrorNotification("Cannot do LCR download, no Calling Number found in settings");
                return lcrDownloadUrl;
            }
        } catch (Exception ex) {
            Logger.logException(ex);
            // Any exception while reading settings gives null, which downloadLcr turns into result
            // -4.
            return lcrDownloadUrl;
        }

        String push = "amc";
        String action = "lcr";
        String param = "calling";
        StringBuffer urlBuilder = new StringBuffer();
        urlBuilder.append("https://");
        urlBuilder.append(amcHost);
        if (!AppUtils.isEmpty(amcCustomPort)) {
            urlBuilder.append(":");
            urlBuilder.append(amcCustomPort);
        }
        urlBuilder.append("/");
        urlBuilder.append(push);
        urlBuilder.append("/");
        urlBuilder.append(action);
        urlBuilder.append("?");
        urlBuilder.append(param);
        urlBuilder.append("=");

        // the URL encoded calling number
        urlBuilder.append(AppUtils.urlEncode(concatSipUserString));
        // build final URL
        lcrDownloadUrl = urlBuilder.toString();
        return lcrDownloadUrl;
    }

    /**
     * @return the new LCR name
     */
    private static String getLcrFileName() {
        return "lcr.dat";
    }

    // METHODS FOR GETTING THE LCR TIMER

    /**
     * This cancels the periodic timer
     */
    private static void cancelRefreshTimer() {
        // refreshTask is null before the first start. The task is cancelled before the timer so
        // that no pending run of it remains.
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        AppUtils.cancelTimer(timer);
    }

    /**
     * startPeriodicRefresh
     */
    public final void startPeriodicRefresh() {

        Logger.log(TAG, "@startPeriodicRefresh");

        int downloadInterval = 0;
        try {
            // The setting is a number of days. A missing or non-numeric value is logged and leaves
            // the interval at 0, which disables the refresh below.
            downloadInterval = Integer.parseInt(ClientSettings.getLcrDownloadInterval());
        } catch (Exception ex1) {
            Logger.logException(ex1);
        }

        if (downloadInterval <= 0) {
            Logger.log(TAG, "LCR Download Interval is 0, not adding LCR download timer");
            return;
        }

        // interval in days converted to milliseconds
        long downloadIntervalMS =
                ((long) downloadInterval * 24
                        * 60
                        * 60 * 1000);
        ;

        // A new task is made on each call because a java.util.TimerTask can be scheduled only
        // once. Scheduling it again would throw IllegalStateException.
        refreshTask = new LcrRefreshTask(this);

        // The product is computed in long, so any positive day count passes. For example, 7 days
        // gives 7*24*60*60*1000 = 604,800,000 ms. Without the long cast, anything above 24 days
        // would overflow int.
        if (downloadIntervalMS > 0) {
            // Cancelling the previous timer first keeps only one schedule running when this is
            // called again. The first run comes one full interval after the call, not immediately.
            AppUtils.cancelTimer(timer);
            timer = new Timer();
            timer.schedule(refreshTask, downloadIntervalMS, downloadIntervalMS);
        } else {
            Logger.log(TAG,
                    "AastraLcrRefresher not starting periodic refresh, invalid downloadIntervalMS: "
                            + downloadIntervalMS);
        }
    }
}
