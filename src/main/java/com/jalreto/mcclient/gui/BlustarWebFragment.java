package com.jalreto.mcclient.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

/**
 * Shows the configured BluStar Web page. `url` remembers the address actually loaded, so a change
 * in ClientSettings can be detected and reloaded.
 */
public class BlustarWebFragment extends SherlockFragment {

    // helpers

    private static final String TAG = "BlustarWebFragment";

    /**
     * Does nothing before onCreateView has set the WebView. Otherwise it records the configured
     * URL as the one in use and loads it.
     */
    private void loadConfiguredUrl() {
        if (webView == null) {
            return;
        }
        url = ClientSettings.getBlustarWebUrl();
        webView.loadUrl(url);
    }

    // WebView

    private BlustarWebView webView;

    private String url = null;

    // fragment lifecycle

    private static final String USED_URL_KEY = "com.jalreto.mcclient.gui.BlustarWebFragment.USED_BLUSTAR_WEB_URL_KEY";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout from XML
        View view = inflater.inflate(R.layout.blustar_web, container, false);
        // find WebView
        webView = (BlustarWebView) view.findViewById(R.id.blustar_webview);
        // configure WebView
        configureWebView();
        // restore previously used URL
        if (savedInstanceState != null && savedInstanceState.containsKey(USED_URL_KEY)) {
            // to make sure we're always loading URL used previously, not a URL which may be
            // configured in ClientSettings now (could be changed in Settings meanwhile)
            url = savedInstanceState.getString(USED_URL_KEY);
        }

        // WebView state restoration

        if(AppUtils.isNotEmpty(url) && !url.equals(ClientSettings.getBlustarWebUrl())) {
            // BluStar Web URL has changed -- loading page from the new URL

            AppUtils.log(TAG,
                    "onCreateView(): configured BluStar Web URL has changed, loading new URL...",
                    LogLevel.DEBUG);
            loadConfiguredUrl();
        } else {
            // no relevant changes in configured URL, trying restoring old state

            if(savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
                // restoring old WebView state failed -- loading new page

                AppUtils.log(TAG,
                        "onCreateView(): restoration of WebView state not possible, loading URL anew...",
                        LogLevel.DEBUG);
                loadConfiguredUrl();
            } else {
                // successfully restored WebView state -- groovy

                AppUtils.log(TAG,
                        "onCreateView(): successfully restored state of WebView",
                        LogLevel.DEBUG);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        // Catches URL changes made in Settings while the fragment was paused.
        if(AppUtils.isNotEmpty(url) && !url.equals(ClientSettings.getBlustarWebUrl())) {
            // BluStar Web URL has changed in the meantime -- loading corresponding page
            AppUtils.log(TAG,
                    "onResume()(): BluStar Web URL has changed, reloading page with new URL...",
                    LogLevel.DEBUG);
            loadConfiguredUrl();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppUtils.log(TAG,
                "onSaveInstanceState(): saving state of WebView...",
                LogLevel.DEBUG);
        // Saves the WebView history together with the URL it belongs to, so onCreateView can
        // compare the URL against the current setting.
        webView.saveState(outState);
        outState.putString(USED_URL_KEY, url);
        super.onSaveInstanceState(outState);
    }

    private void configureWebView() {
        // allow JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        // enable built-in zoom controls
        webView.getSettings().setBuiltInZoomControls(true);
        // allow zooming
        webView.getSettings().setSupportZoom(true);
        // allow local storage
        webView.getSettings().setDomStorageEnabled(true);
        // enable browser plugins
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // enable light touch
        webView.getSettings().setLightTouchEnabled(true);
        // request initial focus
        webView.getSettings().setNeedInitialFocus(true);
        // custom client for page loading
        webView.setWebViewClient(new BlustarWebViewClient(this));
    }

}
