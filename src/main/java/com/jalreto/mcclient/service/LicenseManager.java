/*
 * start decides the licence state once per service start. A valid key from the key file activates
 * the client; otherwise the remaining trial time is stored and a Timer calls expire when it runs
 * out. setKey mirrors the state into SipService.isActivated, isTrialPeriodExpired and the
 * service's licensed field. The static current points at the started instance so resetLicense can
 * deactivate it. saveKey writes the file and setting but does not activate, so applyKey must
 * follow.
 */
package com.jalreto.mcclient.service;

import android.content.Context;

import com.jalreto.mcclient.gui.aastra.ProvisioningSmsProcessor;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Licence of the client: a key derived from the device id (the one a licence SMS activates,
 * ProvisioningSmsProcessor.computeLicenseCode) kept in the file "ce" of the data directory, or else
 * a trial from the install time: 30 days, or the grace period in days that an OTA configuration
 * wrote to the file "pi". When the trial ends, SipService.onLicenseExpired() is called.
 * LicensingSettings/expire holds the remaining valid milliseconds at the last check.
 */
public final class LicenseManager {

	private static final String TAG = "LicenseManager";
	/** 30 days in milliseconds. */
	public static final long TRIAL_PERIOD = 2592000000L;
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Set by start and cleared only by stop of the same instance; null while no manager is
	 * started.
	 */
	private static LicenseManager current;

	private final Context context;
	private final SipService service;
	private Timer expiryTimer;
	private boolean activated;

	public LicenseManager(Context context, SipService service) {
		this.context = context;
		this.service = service;
	}

	/**
	 * Decides activated, in trial or expired; stores the install time on the first run and
	 * schedules the end of the trial.
	 */
	public void start() {
		current = this;
		long now = System.currentTimeMillis();
		long installTime = getInstallTime(now);
		setKey(readKeyFromFile());
		if (activated) {
			Logger.info(TAG, "licence key valid; client activated");
			return;
		}
		// E.g. installed 10 days ago with the 30-day trial: remaining is 20 days, 1728000000 ms,
		// and it turns negative once the trial is over.
		long remaining = installTime + getTrialPeriod() - now;
		// Stored clamped at 0, so the setting never holds a negative value.
		SettingsStore.setLicenseExpire(context, String.valueOf(Math.max(0, remaining)));
		Logger.info(TAG, "trial started " + installTime + ", remaining ms " + remaining);
		if (remaining <= 0) {
			expire();
		} else {
			SipService.isTrialPeriodExpired = false;
			// The timer's own thread calls expire, so onLicenseExpired runs there, not on the
			// caller's thread.
			expiryTimer = new Timer("LicenseExpiry");
			expiryTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					expire();
				}
			}, remaining);
		}
	}

	public void stop() {
		cancelTimer();
		if (current == this) {
			current = null;
		}
	}

	/**
	 * Checks the key and writes it to the licence file.
	 *
	 * @return true iff the key is valid and the file was written
	 */
	public boolean saveKey(String key) {
		if (!isValidKey(key)) {
			Logger.warn(TAG, "licence key refused");
			return false;
		}
		if (!writeFile(getKeyFile(), key)) {
			return false;
		}
		// The stored key setting is updated only after the file write worked.
		SettingsStore.setLicenseKey(context, key);
		return true;
	}

	/** Takes the key of the licence file into use: the client is activated if it is valid. */
	public void applyKey() {
		// Re-reads the file instead of taking a key, so it sees what saveKey wrote. An invalid
		// file deactivates the client without restarting the timer.
		setKey(readKeyFromFile());
		if (activated) {
			cancelTimer();
		}
	}

	public void setKey(String key) {
		// Every call overwrites activated, SipService.isActivated and licensed. An invalid or
		// empty key leaves isTrialPeriodExpired as it was.
		activated = isValidKey(key);
		SipService.isActivated = activated;
		if (activated) {
			SipService.isTrialPeriodExpired = false;
		}
		service.licensed = activated;
	}

	public boolean isActivated() {
		return activated;
	}

	public static String readKeyFromFile() {
		File file = getKeyFile();
		if (file == null || !file.exists()) {
			return "";
		}
		try {
			FileInputStream in = new FileInputStream(file);
			// Reads until the whole file or end of stream; the UTF-8 text is trimmed, so a
			// trailing newline in the file does not break the comparison.
			byte[] buf = new byte[(int) file.length()];
			int n = 0;
			while (n < buf.length) {
				int r = in.read(buf, n, buf.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			in.close();
			return new String(buf, 0, n, "UTF-8").trim();
		} catch (IOException e) {
			Logger.logException(TAG, e);
			return "";
		}
	}

	/**
	 * A key is valid only if it is the code the licence SMS derives from this device's id.
	 */
	public static boolean isValidKey(String key) {
		// Without a device id no key can match, so every key is refused.
		if (AppUtils.isEmpty(key) || AppUtils.isEmpty(AppUtils.getDeviceId())) {
			return false;
		}
		return key.trim().equals(ProvisioningSmsProcessor.computeLicenseCode());
	}

	public static boolean hasKey() {
		return !AppUtils.isEmpty(readKeyFromFile());
	}

	/**
	 * Writes the text to the file, replacing its content.
	 *
	 * @return true iff the file was written
	 */
	public static boolean writeFile(File file, String text) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write((text == null ? "" : text).getBytes("UTF-8"));
			out.close();
			return true;
		} catch (IOException e) {
			Logger.logException(TAG, e);
			return false;
		}
	}

	/** Licence-reset SMS: clears the key file and the stored key. */
	public static void resetLicense() {
		// The file is emptied rather than deleted, so readKeyFromFile then returns an empty key
		// and hasKey gives false.
		writeFile(getKeyFile(), "");
		SettingsStore.setLicenseKey(AppUtils.getContext(), "");
		if (current != null) {
			current.setKey("");
		}
	}

	private void expire() {
		cancelTimer();
		// A key applied after the timer was scheduled stops the expiry here.
		if (activated) {
			return;
		}
		SettingsStore.setLicenseExpire(context, "0");
		SipService.isTrialPeriodExpired = true;
		Logger.info(TAG, "trial period expired");
		service.onLicenseExpired();
	}

	private synchronized void cancelTimer() {
		if (expiryTimer != null) {
			expiryTimer.cancel();
			expiryTimer = null;
		}
	}

	/**
	 * The install time stored in LicensingSettings/install; the package's first install time
	 * when that is earlier, and now on the very first run.
	 */
	private long getInstallTime(long now) {
		long installTime = -1;
		try {
			installTime = Long.parseLong(SettingsStore.getValue(context, "LicensingSettings", "install", "-1"));
		} catch (NumberFormatException e) {
			Logger.logException(TAG, e);
		}
		try {
			long firstInstall = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
			// The earlier of the stored time and the package's first install time wins, e.g.
			// stored 2000 and first install 1500 gives 1500. A missing or unparsable setting is
			// -1, which loses to any positive first install time.
			if (firstInstall > 0 && (installTime <= 0 || firstInstall < installTime)) {
				installTime = firstInstall;
			}
		} catch (Exception e) {
			Logger.logException(TAG, e);
		}
		if (installTime <= 0) {
			installTime = now;
		}
		// Written back on every start, so the chosen time persists for the next start.
		SettingsStore.setInstallTime(context, installTime);
		return installTime;
	}

	/** 30 days, or the OTA grace period in days from the file "pi". */
	private static long getTrialPeriod() {
		File file = new File(AppUtils.getDataDirectory() + "pi");
		if (file.exists()) {
			try {
				FileInputStream in = new FileInputStream(file);
				byte[] buf = new byte[(int) file.length()];
				int n = in.read(buf);
				in.close();
				String days = n > 0 ? new String(buf, 0, n, "UTF-8").trim() : "";
				if (!AppUtils.isEmpty(days)) {
					// E.g. "45" gives 45 × 86400000 = 3888000000 ms. Text that is not a number
					// goes to the exception handler and the 30-day default is used.
					return Long.parseLong(days) * DAY;
				}
			} catch (Exception e) {
				Logger.logException(TAG, e);
			}
		}
		return TRIAL_PERIOD;
	}

	private static File getKeyFile() {
		return new File(AppUtils.getDataDirectory() + "ce");
	}
}
