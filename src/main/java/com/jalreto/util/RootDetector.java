/*
 * Static-only checks. isRooted returns at the first hit, testing the build tags before touching
 * the file system. getModVersion reads a system property through reflection and falls back to
 * Build.DISPLAY.
 */
package com.jalreto.util;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted (a custom or modified firmware): a test-keys build, or a
 * su binary in one of the usual places.
 */
public final class RootDetector {

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
		"/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su" };

	private RootDetector() {
	}

	public static boolean isRooted() {
		String tags = Build.TAGS;
		// The null guard keeps a missing tags value from throwing. contains matches anywhere in
		// the comma-separated tag list, so "release-keys,test-keys" counts.
		if (tags != null && tags.contains("test-keys")) {
			return true;
		}
		for (int i = 0; i < SU_PATHS.length; i++) {
			if (new File(SU_PATHS[i]).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The version of a custom ROM (system property ro.modversion), or the build's display id when
	 * none is set.
	 */
	public static String getModVersion() {
		String version = null;
		try {
			// SystemProperties is a hidden platform class, so it is reached by reflection. Any
			// failure, such as a missing class or denied access, is logged and leaves version
			// null.
			Class properties = Class.forName("android.os.SystemProperties");
			version = (String) properties.getMethod("get", String.class).invoke(null, "ro.modversion");
		}
		catch (Exception e) {
			AppUtils.logException("RootDetector", e);
		}
		// Returns the build's display id whenever the lookup produced no version.
		return AppUtils.isEmpty(version) ? Build.DISPLAY : version;
	}
}
