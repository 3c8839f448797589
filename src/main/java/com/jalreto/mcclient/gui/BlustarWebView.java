/*
 * Plain WebView subclass with the two constructors needed to create it in code and to inflate it
 * from a layout; it adds no behaviour of its own.
 */
package com.jalreto.mcclient.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the BluStar Web page (layout blustar_web).
 */
public class BlustarWebView extends WebView {

	public BlustarWebView(Context context) {
		super(context);
	}

	public BlustarWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
