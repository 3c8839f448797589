/*
 * WebViewClient for BlustarWebFragment. Every link opens in the same web view instead of an
 * outside browser. Each SSL error is logged at warning level with the error text before the
 * settings decide its outcome.
 */
package com.jalreto.mcclient.gui;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

/**
 * Keeps the BluStar Web pages inside the page's web view. Certificates are checked as for the
 * client's other HTTPS connections: only when SSL verification is on in the settings.
 */
final class BlustarWebViewClient extends WebViewClient {
	final BlustarWebFragment fragment;

	BlustarWebViewClient(BlustarWebFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load every URL itself; no URL is filtered or handed to
		// another app.
		return false;
	}

	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		AppUtils.log("BlustarWebFragment", "onReceivedSslError(): " + error, LogLevel.WARNING);
		if (ClientSettings.isSslVerifyEnabled()) {
			handler.cancel();
		}
		else {
			handler.proceed();
		}
	}
}
