/*
 * Every line goes through write. write always prints to android.util.Log and, under the class
 * lock, appends a timestamped line to the trace writer when one is open and the priority reaches
 * fileLevel. open, close, flush and setLogLevel hold the same lock, so a line is never written to
 * a writer being closed. The instance methods map stack levels onto the same path. recordCrash and
 * sendTrace use files in the application's files directory, so no file work happens before an
 * application context exists.
 */
package com.jalreto.mcclient.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The client's log. Every line goes to android.util.Log; while the trace file is open (SipService
 * opens it on create and closes it on destroy) the lines at or above the level chosen in
 * MiscSettings/settings_log_level are also written to it: 0 normal (info and above), 1 detailed
 * (debug), 2 full (verbose). "Send trace" mails that file. A crash is also kept in a crash file
 * until the trace is sent, so the next start can offer to send it.
 */
public final class Logger {

	private static final String DEFAULT_TAG = "MCClient";
	private static final String TRACE_FILE = "trace.txt";
	private static final String CRASH_FILE = "crash.txt";
	/** Older lines are dropped when the trace grows past this size. */
	private static final long MAX_TRACE_SIZE = 512 * 1024;
	/** Only the end of the trace is mailed. */
	private static final int MAX_SENT_SIZE = 100 * 1024;

	private static final Logger instance = new Logger();
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private static Writer traceWriter;
	/**
	 * The Android priority threshold for the trace file; it is INFO until setLogLevel changes it.
	 */
	private static int fileLevel = Log.INFO;

	private Logger() {
	}

	/** The object AppUtils.getLogger() hands out, for the stack-style log(int, String) calls. */
	public static Logger getInstance() {
		return instance;
	}

	/**
	 * Stack-style log line: level 0 debug, 1 info, 2 warning, 3 error, 4 exception.
	 */
	public void log(int level, String msg) {
		// Out-of-range levels are clamped: -1 maps to DEBUG, and 9 to the last entry, ERROR, as 4
		// does.
		LogLevel[] levels = { LogLevel.DEBUG, LogLevel.INFO, LogLevel.WARNING, LogLevel.ERROR, LogLevel.ERROR };
		write(levels[Math.max(0, Math.min(level, 4))].getPriority(), DEFAULT_TAG, msg);
	}

	public void debug(String msg) {
		write(Log.DEBUG, DEFAULT_TAG, msg);
	}

	public static void verbose(String tag, String msg) {
		write(Log.VERBOSE, tag, msg);
	}

	public static void debug(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void info(String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void warn(String tag, String msg) {
		write(Log.WARN, tag, msg);
	}

	public static void error(String tag, String msg) {
		write(Log.ERROR, tag, msg);
	}

	public static void log(String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	/** One event line (call events, incoming requests) under the client's tag. */
	public static void log(String msg) {
		write(Log.INFO, DEFAULT_TAG, msg);
	}

	public static void log(String tag, String msg, LogLevel level) {
		write(level == null ? Log.INFO : level.getPriority(), tag, msg);
	}

	public static void logException(Throwable t) {
		logException(DEFAULT_TAG, null, t);
	}

	public static void logException(String tag, Throwable t) {
		logException(tag, null, t);
	}

	public static void logException(String tag, String msg, Throwable t) {
		StringWriter sw = new StringWriter();
		if (msg != null) {
			sw.write(msg);
			sw.write('\n');
		}
		if (t != null) {
			t.printStackTrace(new PrintWriter(sw));
		}
		write(Log.ERROR, tag, sw.toString());
	}

	/**
	 * Level of the trace file, as stored in MiscSettings/settings_log_level.
	 */
	public static synchronized void setLogLevel(int level) {
		// E.g. 5 gives VERBOSE, 1 gives DEBUG, and 0 or a negative value gives INFO.
		if (level >= 2) {
			fileLevel = Log.VERBOSE;
		} else if (level == 1) {
			fileLevel = Log.DEBUG;
		} else {
			fileLevel = Log.INFO;
		}
	}

	/** Opens (appends to) the trace file in the application's files directory. */
	public static synchronized void open() {
		if (traceWriter != null) {
			return;
		}
		File file = getTraceFile();
		if (file == null) {
			return;
		}
		try {
			// A trace over MAX_TRACE_SIZE (524288 bytes) is deleted whole at open. The size is
			// checked only here, so the file can grow past it while open.
			if (file.length() > MAX_TRACE_SIZE) {
				file.delete();
			}
			// Opened in append mode, so lines from earlier runs are kept.
			traceWriter = new FileWriter(file, true);
		} catch (IOException e) {
			Log.e(DEFAULT_TAG, "cannot open trace file " + file, e);
		}
	}

	public static synchronized void close() {
		if (traceWriter != null) {
			try {
				traceWriter.close();
			} catch (IOException e) {
				Log.e(DEFAULT_TAG, "cannot close trace file", e);
			}
			traceWriter = null;
		}
	}

	public static synchronized void flush() {
		if (traceWriter != null) {
			try {
				traceWriter.flush();
			} catch (IOException e) {
				Log.e(DEFAULT_TAG, "cannot flush trace file", e);
			}
		}
	}

	/**
	 * Logs an uncaught exception and keeps it in the crash file until the trace is sent.
	 */
	public static void recordCrash(Throwable t) {
		logException("CrashHandler", "Uncaught exception", t);
		// Flushes the trace first so the lines before the crash reach the file before the process
		// may end.
		flush();
		File dir = getLogDir();
		if (dir == null) {
			return;
		}
		try {
			// Appends, so several crashes pile up, each under its own timestamp, until
			// clearCrashLog deletes the file.
			PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, CRASH_FILE), true));
			pw.println(dateFormat.format(new Date()));
			t.printStackTrace(pw);
			pw.close();
		} catch (IOException e) {
			Log.e(DEFAULT_TAG, "cannot write crash file", e);
		}
	}

	public static boolean hasCrashLog() {
		File dir = getLogDir();
		// A missing crash file has length 0, so it reads as no crash.
		return dir != null && new File(dir, CRASH_FILE).length() > 0;
	}

	public static File getTraceFile() {
		File dir = getLogDir();
		return dir == null ? null : new File(dir, TRACE_FILE);
	}

	/**
	 * Mails the end of the trace file (and a recorded crash) through the user's mail client; the
	 * crash file is cleared once handed over.
	 */
	public static void sendTrace(Context context) {
		// Flushed first so buffered lines are included in the mail.
		flush();
		StringBuilder body = new StringBuilder();
		File dir = getLogDir();
		if (dir != null) {
			File crash = new File(dir, CRASH_FILE);
			if (crash.length() > 0) {
				// The crash text comes first, separated from the trace by a blank line.
				body.append(readTail(crash)).append("\n\n");
			}
			body.append(readTail(new File(dir, TRACE_FILE)));
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, MCClient.clientBrand + " trace " + dateFormat.format(new Date()));
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		Intent chooser = Intent.createChooser(send, context.getString(R.string.menu_sendTrace));
		// NEW_TASK is needed because the context may be a service or application context rather
		// than an activity.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
		// Cleared as soon as the chooser starts, whether or not the mail is actually sent.
		clearCrashLog();
	}

	public static void clearCrashLog() {
		File dir = getLogDir();
		if (dir != null) {
			new File(dir, CRASH_FILE).delete();
		}
	}

	private static String readTail(File file) {
		if (!file.exists()) {
			return "";
		}
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			// Reads the last MAX_SENT_SIZE (102400) bytes: a 300000-byte file starts at 197600,
			// and a smaller file is read whole.
			long start = Math.max(0, raf.length() - MAX_SENT_SIZE);
			byte[] buf = new byte[(int) (raf.length() - start)];
			raf.seek(start);
			raf.readFully(buf);
			raf.close();
			return new String(buf, "UTF-8");
		} catch (IOException e) {
			Log.e(DEFAULT_TAG, "cannot read " + file, e);
			return "";
		}
	}

	private static File getLogDir() {
		Context context = AppUtils.getContext();
		return context == null ? null : context.getFilesDir();
	}

	private static void write(int priority, String tag, String msg) {
		if (tag == null) {
			tag = DEFAULT_TAG;
		}
		if (msg == null) {
			msg = "null";
		}
		// The Android log gets every line whatever fileLevel is, outside the lock.
		Log.println(priority, tag, msg);
		synchronized (Logger.class) {
			if (traceWriter != null && priority >= fileLevel) {
				try {
					// The Android priority indexes the letter string: VERBOSE 2 gives 'V', INFO 4
					// gives 'I', ERROR 6 gives 'E', ASSERT 7 gives 'A'.
					traceWriter.write(dateFormat.format(new Date()) + " " + "  VDIWEA".charAt(priority) + "/" + tag + ": " + msg + "\n");
				} catch (IOException e) {
					Log.e(DEFAULT_TAG, "cannot write trace file", e);
				}
			}
		}
	}
}
