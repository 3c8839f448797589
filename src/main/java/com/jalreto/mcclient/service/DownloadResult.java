/*
 * An immutable pair of result code and text, built by the downloaders and read by callers for
 * success, content and a user message.
 */
package com.jalreto.mcclient.service;

import android.content.Context;

import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

/**
 * Outcome of an HTTP(S) request: the HTTP status, or a negative client code (-2 error, -3 no data
 * connection, -4 no URL, -5 old controller), 6 unknown host, 60 bad certificate, 408 timeout;
 * and a text (the server's reason phrase, or the downloaded content).
 */
public final class DownloadResult {
	private final int code;
	private final String content;

	public DownloadResult(int code) {
		this(code, null);
	}

	public DownloadResult(int code, String content) {
		this.code = code;
		this.content = content;
	}

	public int getCode() {
		return code;
	}

	/** A 2xx answer. */
	public boolean isSuccess() {
		// Only 200 to 299 counts, so the negative client codes, 6, 60 and 408 all read as failure.
		return code >= 200 && code < 300;
	}

	public String getContent() {
		return content;
	}

	/** The downloaded file's text. */
	public String getFile(DownloadKind kind) {
		return content;
	}

	/** The text telling the user how the download went, e.g. "Feature download succeeded". */
	public String getMessage(DownloadKind kind) {
		Context context = AppUtils.getContext();
		// Without an application context no string resources can be looked up, so the bare code,
		// e.g. "404", is returned.
		if (context == null) {
			return String.valueOf(code);
		}
		return context.getString(kind.labelId) + " "
				+ context.getString(isSuccess() ? R.string.download_succeed : R.string.download_failed);
	}

	@Override
	public String toString() {
		return "DownloadResult[" + code + "]";
	}
}
