/*
 * Helpers for the app's external files directory: a mount check, the directory path, creating
 * parent directories, writing text, deleting, and removing zero-length leftovers. Every failure is
 * logged or returned as false and never thrown.
 */
package com.jalreto.mcclient.service;

import android.content.Context;
import android.os.Environment;

import com.jalreto.util.AppUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The client's directory on external storage, where downloaded files (feature file, LCR table)
 * are kept beside their copies in the app's files directory.
 */
public final class SdCardHandler {
	private static final String TAG = "SdCardHandler";

	private SdCardHandler() {
	}

	public static boolean isExternalStorageAvailable() {
		// True only when the storage state is exactly MEDIA_MOUNTED, so read-only or removed
		// storage counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The directory, ending with a separator ("" without a context or storage). */
	public static String getExternalDir() {
		Context context = AppUtils.getContext();
		File dir = context == null ? null : context.getExternalFilesDir(null);
		// The trailing separator lets callers append a file name directly.
		return dir == null ? "" : dir.getAbsolutePath() + File.separator;
	}

	/** The file at the path, its directory created when missing. */
	public static File getFile(String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		// If the directories cannot be created, that is only logged; the File is still returned
		// and the failure shows up later, when the file is written.
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			Logger.warn(TAG, "cannot create " + parent);
		}
		return file;
	}

	public static boolean write(String text, File file) {
		// The mount check guards every write, whatever the file's path.
		if (!isExternalStorageAvailable()) {
			return false;
		}
		Writer out = null;
		try {
			out = new FileWriter(file);
			out.write(text);
			// If close then fails in finally, that is only logged and true is still returned.
			return true;
		} catch (IOException e) {
			Logger.logException(TAG, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.logException(TAG, e);
				}
			}
		}
	}

	public static boolean deleteFile(File file) {
		// A missing file gives false, the same as a failed delete.
		return file.exists() && file.delete();
	}

	/** Removes the empty files that failed downloads left behind. */
	public static void cleanup() {
		File[] files = new File(getExternalDir()).listFiles();
		// listFiles gives null when the path is not a readable directory, and then nothing is
		// deleted.
		if (files != null) {
			for (File f : files) {
				// Only zero-length plain files are removed; subdirectories and non-empty files are
				// kept.
				if (f.isFile() && f.length() == 0) {
					deleteFile(f);
				}
			}
		}
	}
}
