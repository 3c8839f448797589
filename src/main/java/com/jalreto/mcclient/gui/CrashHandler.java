package com.jalreto.mcclient.gui;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

/**
 * Logs and records an uncaught exception and its cause chain, tries recovery, then always passes
 * the crash to the previously installed handler.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final String TAG = "ExceptionHandler";

	/**
	 * Stores default UncaughtExceptionHandler which we are replacing.
	 * It is called after our own handling with the same exception.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler;


	/**
	 * Must be constructed before it is installed, or it would capture itself and recurse.
	 */
	public CrashHandler() {
		// store default UncaughtExceptionHandler before replacing it with ourselves
		this.defaultHandler =
				Thread.getDefaultUncaughtExceptionHandler();

	}

	private static String stackTraceToString(Throwable ex) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		return writer.toString();
	}


	// called when a thread terminates due to an uncaught exception
	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {

		Logger.log(TAG, "UncaughtException happened!!!!");

		// Flushes buffered log output before the stack trace is written.
		Logger.flush();

		// Getting the stack trace from the Exception and logging it
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		String stackTrace = writer.toString();
		
		Logger.log(TAG, stackTrace);		
		Logger.recordCrash(ex);
		
		Throwable cause = ex.getCause();

		// Each cause is logged by message only, which may be null, but recorded in full to
		// CrashLog.
		while(cause != null) {
			Logger.log(TAG, cause.getMessage());
			Logger.recordCrash(cause);
			cause = cause.getCause();
		}

		// recovery before handing over to the default handler
		try {
			// Recovery errors are caught so that the default handler still runs.
			AppUtils.performRecovery();
		} catch(Exception ex2) {
			Logger.log(TAG, "Exception in recovery process!!");
			AppUtils.logException(TAG, ex2);
		}
		// pass the crash on to the default handler
		this.defaultHandler.uncaughtException(thread, ex);
	}

}
