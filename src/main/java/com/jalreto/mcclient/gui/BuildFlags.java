package com.jalreto.mcclient.gui;

/**
 * Build flags.
 */
public final class BuildFlags {

	/**
	 * True for a debug build.
	 */
	public static final boolean DEBUG = false;

}
