/*
 * Record of one tab with final fields. keepKeyboard is a boxed Boolean, so it may be null and must
 * be checked before unboxing.
 */
package com.jalreto.mcclient.gui;

import android.os.Bundle;

/**
 * One page of TabsAdapter: its tab tag, the fragment shown, the fragment's arguments and whether
 * the soft keyboard may stay open when the page is selected.
 */
final class TabInfo {
	final String tag;
	final Class fragmentClass;
	final Bundle args;
	final Boolean keepKeyboard;

	TabInfo(String tag, Class fragmentClass, Bundle args, Boolean keepKeyboard) {
		this.tag = tag;
		this.fragmentClass = fragmentClass;
		this.args = args;
		this.keepKeyboard = keepKeyboard;
	}
}
