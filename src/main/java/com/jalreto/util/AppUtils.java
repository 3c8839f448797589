/*
 * Static helpers shared by the whole client; the class has no instances. A cached application
 * context is read by most methods through getContext. The class also covers logging forwarded to
 * Logger, checks on strings, numbers and URLs, contact lookup, toasts and alerts posted to the
 * main looper, and brand, device, network, call and feature questions. Brand questions all go
 * through getBrand, which lazily fills MCClient.clientBrand and compares it ignoring case. Many
 * methods dereference getContext() directly, so they need init or MCClient to have supplied a
 * context first.
 */
package com.jalreto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.aastra.AastraDtmfMapper;
import com.jalreto.mcclient.gui.call.CallCard;
import com.jalreto.mcclient.gui.settings.FMCNumberSettings;
import com.jalreto.mcclient.gui.settings.MiscSettings;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.LicenseManager;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.sip.NetworkMonitor;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.ui.FmcAlertDialog;
import com.jalreto.mcclient.service.ui.Notifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

/**
 * Helpers used all over the client: the application context (set by init), logging (handed to
 * Logger), text and number helpers, contact names, toasts and alerts, the questions about the
 * brand and the device, network state and the feature helpers.
 *
 * The brand is the application's label, R.string.app_name ("MC Client" in this build), read into
 * MCClient.clientBrand; every brand question is answered from it.
 */
public final class AppUtils {

	/**
	 * Tag for this class's own log lines and logged exceptions.
	 */
	private static final String TAG = "AppUtils";

	// Brand names as the application label gives them.
	private static final String BRAND_AMC = "AMC";
	private static final String BRAND_AMC_PLUS = "AMC Plus";
	private static final String BRAND_TELECOM_ITALIA = "telecomitalia";
	/**
	 * Used as a prefix, not an exact match: isNfonMode lowercases the brand and calls startsWith,
	 * so this value must stay lowercase.
	 */
	private static final String BRAND_NFON = "nfon";
	private static final String BRAND_MOBILE_CLIENT = "Mobile Client";
	private static final String BRAND_FORUM = "Forum";
	private static final String BRAND_BUSINESS_VPBX = "Business VPBX";
	private static final String BRAND_AVC_ONE = "AVC One";
	private static final String BRAND_MAXI_MOBILE = "MaxiMobile";
	private static final String BRAND_MC_PHONE = "MC Phone";
	private static final String BRAND_DIGITAL_PHONE = "Digital Phone";

	/** Feature ids: voice mail (the status key of the main screen) and DND on/off. */
	private static final long FEATURE_VOICE_MAIL = 122L;
	private static final long FEATURE_DND_ON = 116L;
	private static final long FEATURE_DND_OFF = 117L;

	/** Package names of the other brands' clients; only one client may be installed. */
	private static final String[] CLIENT_PACKAGES = { "com.jalreto.mcclient.gui", "com.jalreto.amc", "com.jalreto.amcplus",
			"com.jalreto.mobileclient" };

	/** The shared OTA dialog of OtaDialogThread. */
	public static FmcAlertDialog otaAlertDialog;

	/**
	 * Set by init, or filled in lazily from MCClient by getContext; it stays null until one of
	 * them has a context.
	 */
	private static Context appContext;
	/**
	 * The alert last created by showMessage. It is reused while it is showing on the same context
	 * and cleared by dismissMessages.
	 */
	private static AlertDialog messageDialog;

	private AppUtils() {
	}

	// ---------------------------------------------------------------- context

	/** Keeps the application context of the activity or service that starts first. */
	public static void init(Context context) {
		// A null context is ignored, so a context stored earlier is kept.
		if (context != null) {
			// The application context is stored rather than the activity, so the static field does
			// not keep an activity alive. The passed context itself is kept only when it has no
			// application context.
			appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	public static Context getContext() {
		// Falls back to MCClient's context when init has not run, and caches it. The result can
		// still be null when neither source has a context.
		if (appContext == null && MCClient.getAppContext() != null) {
			appContext = MCClient.getAppContext();
		}
		return appContext;
	}

	// ---------------------------------------------------------------- logging

	public static Logger getLogger() {
		return Logger.getInstance();
	}

	public static void log(String tag, String msg, LogLevel level) {
		Logger.log(tag, msg, level);
	}

	public static void logException(String tag, Throwable t) {
		Logger.logException(tag, t);
	}

	public static void logException(String tag, String msg, Throwable t) {
		Logger.logException(tag, msg, t);
	}

	/** Logs the name of the calling method (class.method). */
	public static void trace() {
		// Element 3 is taken as the caller of trace. The length check keeps a short stack from
		// throwing.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		if (stack.length > 3) {
			StackTraceElement caller = stack[3];
			String cls = caller.getClassName();
			// The tag is the simple class name. For com.jalreto.x.Foo, lastIndexOf('.') + 1 points
			// just past the last dot, giving Foo. A name with no dot gives -1 + 1 = 0, the whole
			// name.
			Logger.verbose(cls.substring(cls.lastIndexOf('.') + 1), caller.getMethodName() + "()");
		}
	}

	// ---------------------------------------------------------------- text and numbers

	public static boolean isEmpty(String s) {
		// Whitespace counts as content here; isBlank is the variant that trims first.
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}

	public static boolean isBlank(String s) {
		// Trims first, so a string of spaces or tabs is blank even though it is not empty.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/** The number in the text, or -1 when there is none. */
	public static int toInt(String s) {
		// Null, text with no number, and values outside the int range all end in the catch and
		// give -1, so a parsed -1 looks the same as a failure. For example, " 42 " gives 42.
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** "true", "yes", "on" and "1" are true, ignoring case. */
	public static boolean toBoolean(String s) {
		if (s == null) {
			return false;
		}
		s = s.trim();
		// Among digits only "1" counts, so "0" and "2" give false, as does any other word.
		return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s) || "1".equals(s);
	}

	public static boolean isNumeric(String s) {
		// Digits only, after trimming: " 12 " passes, while "-1" and "1.5" do not. There is no
		// length limit, so a true result does not mean toInt will succeed.
		return isNotEmpty(s) && s.trim().matches("\\d+");
	}

	/** The value part of a "key&lt;separator&gt;value" configuration line, trimmed; null if there is none. */
	public static String extractValue(String entry, String separator) {
		if (entry == null) {
			return null;
		}
		// Splits at the first occurrence: extractValue("a=b=c", "=") gives "b=c". A separator at
		// the very end gives an empty string, not null.
		int index = entry.indexOf(separator);
		if (index < 0) {
			return null;
		}
		return entry.substring(index + separator.length()).trim();
	}

	public static long bitMask(int bit) {
		// A shift of a long uses only the low six bits of bit. So bit 64 gives 1 again, and bit 63
		// gives the sign bit.
		return 1L << bit;
	}

	public static String md5Hex(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each digest byte is masked to 0..255 and printed as two lowercase hex digits,
				// giving 32 characters; the byte -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			logException(TAG, e);
		} catch (UnsupportedEncodingException e) {
			logException(TAG, e);
		}
		// Reached only after one of the two checked exceptions has been logged.
		return "";
	}

	/** The password as the controller's URLs carry it: its MD5 hex. */
	public static String hashPassword(String password) {
		// Null is hashed as the empty string, so md5Hex never receives null from here.
		return md5Hex(password == null ? "" : password);
	}

	public static String urlEncode(String text) {
		try {
			// Form encoding, so a space becomes a plus: "a b&c" gives "a+b%26c". If the encoding
			// exception occurs, the text is returned unencoded.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logException(TAG, e);
			return text;
		}
	}

	public static boolean isValidUrl(String url) {
		try {
			// Only parses with java.net.URL: any protocol the platform knows passes, and nothing
			// is connected.
			new URL(url);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/** A host name or an IPv4 address, with an optional port. */
	public static boolean isValidHost(String host) {
		// Accepts labels of letters and digits with hyphens only inside, joined by dots, then an
		// optional colon and 1 to 5 digits. "sip1.lan:5061" passes; "-a.lan" and "host:" do not.
		// An IPv4 address passes because digits are label characters, and the port value itself is
		// not range-checked.
		return isNotEmpty(host)
				&& host.trim().matches("([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*(:\\d{1,5})?");
	}

	/** A dialable number: an optional leading +, then digits, * and #, at least one digit. */
	public static boolean isValidNumber(String number) {
		if (isBlank(number)) {
			return false;
		}
		// Formatting is stripped first, so "+49 (30) 123-4" becomes "+49301234" and passes. "*#"
		// fails the second test, which demands a digit, and "1+2" fails because + is allowed only
		// in front.
		String n = normalizeNumber(number);
		return n.matches("\\+?[0-9*#]+") && n.matches(".*\\d.*");
	}

	/** The password masked for a preference summary. */
	public static String toDisplayPassword(String password) {
		if (isEmpty(password)) {
			return "";
		}
		// One asterisk per character, so the password's length stays visible: "abc" gives "***".
		char[] masked = new char[password.length()];
		Arrays.fill(masked, '*');
		return new String(masked);
	}

	/** The expires parameter of a Contact header (";expires=N"), or -1. */
	public static int getExpiresParam(String contactHeader) {
		if (contactHeader == null) {
			return -1;
		}
		// Case-insensitive and tolerant of spaces around '=', so "<sip:1@h>;Expires = 600" gives
		// 600. Only the first match counts, and a number too large for an int gives -1 through
		// toInt.
		Matcher m = Pattern.compile(";\\s*expires\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE).matcher(contactHeader);
		return m.find() ? toInt(m.group(1)) : -1;
	}

	/** The first run of digits in the text, or "" if there is none. */
	public static String extractNumber(String text) {
		if (text == null) {
			return "";
		}
		Matcher m = Pattern.compile("\\d+").matcher(text);
		// For "ext 12-34" the result is "12", because signs and separators end the run.
		return m.find() ? m.group() : "";
	}

	/**
	 * The display name of a SIP From/To value or call id: the quoted or URL-encoded name before
	 * the URI, unquoted and decoded; a value with no name part is returned decoded as it is.
	 */
	public static String parseDisplayName(String value) {
		if (value == null) {
			return null;
		}
		String name = value.trim();
		int uri = name.indexOf('<');
		// The cut happens only when '<' comes after the first character. A value that starts with
		// '<' therefore keeps its whole URI.
		if (uri > 0) {
			name = name.substring(0, uri).trim();
		}
		// Quotes are removed only when both ends have one, so the two-character value "" becomes
		// empty.
		if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
			name = name.substring(1, name.length() - 1);
		}
		try {
			// A plus is pre-encoded as %2B so the decoder keeps it as a plus, as in +4930, instead
			// of turning it into a space. A malformed escape such as "100%" makes decode throw,
			// and the undecoded name is kept.
			name = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			// not URL-encoded; keep it as it is
		}
		return name;
	}

	/** The number without formatting characters (spaces, dashes, dots, brackets, slashes). */
	public static String normalizeNumber(String number) {
		if (number == null) {
			return null;
		}
		// Removes whitespace and the characters - ( ) . / anywhere in the number. Letters and the
		// plus sign stay, so validation is left to isValidNumber.
		return number.replaceAll("[\\s\\-().\\/]", "");
	}

	/** A dialled number: formatting removed and a leading "00" written as "+". */
	public static String formatNumber(String number) {
		String n = normalizeNumber(number);
		// "0049 30 12" gives "+493012". A single leading zero is left alone, and null passes
		// through as null.
		if (n != null && n.startsWith("00")) {
			n = "+" + n.substring(2);
		}
		return n;
	}

	/** Index of the feature's name: R.string.DTMF_ID_&lt;id&gt;, or 0 if there is none. */
	public static int getStringResId(int featureId) {
		Context context = getContext();
		// Resolves the resource by name at run time: feature 160 looks up DTMF_ID_160.
		// getIdentifier gives 0 for an unknown name, and a missing context also yields 0; both are
		// returned as -1.
		int id = context == null ? 0 : context.getResources().getIdentifier("DTMF_ID_" + featureId, "string", context.getPackageName());
		return id == 0 ? -1 : id;
	}

	// ---------------------------------------------------------------- files and settings

	public static String getSharedPrefsPath(String fileName) {
		// The path is built by hand under the data directory's shared_prefs folder, where
		// SharedPreferences keeps its files. No suffix is added, so the caller supplies the full
		// file name.
		return getContext().getApplicationInfo().dataDir + File.separator + "shared_prefs" + File.separator + fileName;
	}

	/** The application's files directory, ending with a separator (licence files "ce", "pi"). */
	public static String getDataDirectory() {
		return getContext().getFilesDir().getAbsolutePath() + File.separator;
	}

	public static boolean copyFile(String from, String to) {
		try {
			InputStream in = new FileInputStream(from);
			// FileOutputStream truncates an existing target, so the copy overwrites it.
			OutputStream out = new FileOutputStream(to);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			return true;
		} catch (IOException e) {
			// A failure is logged and reported as false, not thrown.
			log(TAG, "copyFile " + from + " -> " + to + " failed: " + e, LogLevel.WARNING);
			return false;
		}
	}

	/** Moves the file over the target, replacing it. */
	public static boolean replaceFile(String from, String to) {
		File source = new File(from);
		// A missing source returns false before the target is touched, so the old target survives.
		if (!source.exists()) {
			return false;
		}
		File target = new File(to);
		if (target.exists()) {
			// The target is removed first because renameTo can fail while the target exists.
			target.delete();
		}
		// If the rename fails, the content is copied instead and the source deleted; true needs
		// both the copy and the delete to succeed.
		return source.renameTo(target) || (copyFile(from, to) && source.delete());
	}

	public static void backupSettings() {
		SettingsStore.backupConfigFiles();
	}

	/** The own SIM number stored at the last SIM check. */
	public static String getStoredNumber() {
		return ClientSettings.getSimNumber();
	}

	public static String getDeviceId() {
		try {
			TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// A refused read, such as a SecurityException without the phone-state permission, is a
			// RuntimeException; it ends in a logged null.
			return tm == null ? null : tm.getDeviceId();
		} catch (RuntimeException e) {
			log(TAG, "device id not readable: " + e, LogLevel.WARNING);
			return null;
		}
	}

	/** The licence key sent in the X-Jalreto-License header. */
	public static String getLicenseKey() {
		return LicenseManager.readKeyFromFile();
	}

	// ---------------------------------------------------------------- contacts

	/** The display name of the contact with this number, or null. */
	public static String lookupContactName(String number) {
		if (isEmpty(number) || getContext() == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			// The number is URI-encoded and appended to the PhoneLookup filter URI, which matches
			// by phone number rather than by exact text. When several contacts share the number,
			// only the first row's name is used.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			cursor = getContext().getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			logException(TAG, "contact lookup failed", e);
		} finally {
			// Runs on every path, including the early return of a found name, so the cursor is
			// always closed.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- toasts and alerts

	public static void showToast(int resId) {
		// The text is resolved here, on the calling thread, so this overload needs a context.
		showToast(getContext(), getContext().getString(resId));
	}

	public static void showToast(String text) {
		showToast(getContext(), text);
	}

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}

	public static void showToast(final Context context, final String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showLongToast(String text) {
		showToast(getContext(), text, Toast.LENGTH_LONG);
	}

	private static void showToast(final Context context, final String text, final int duration) {
		final Context ctx = context != null ? context : getContext();
		// A toast must be shown from a looper thread, so it is always posted to the main looper;
		// this lets worker threads call every showToast variant.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, text, duration).show();
			}
		});
	}

	/** A short status message to the user. */
	public static void showStatus(String text) {
		showToast(text);
	}

	public static void showMessage(String message) {
		showMessage(MCClient.getCurrentInstance(), message, null);
	}

	/**
	 * Shows the message in an alert, posted to the handler (the main looper if null). While the
	 * alert is shown, further messages are added to it.
	 */
	public static void showMessage(final Context context, final String message, Handler handler) {
		// Without a handler, the alert is posted to the main looper.
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Both the given context and the MCClient fallback are read inside the runnable,
				// when it runs.
				Context ctx = context != null ? context : MCClient.getCurrentInstance();
				// With no activity to hold a dialog, the message falls back to a toast.
				if (ctx == null) {
					showToast(message);
					return;
				}
				try {
					// A dialog still showing on the same context gets its text replaced by
					// setMessage, so only the newest message stays visible.
					if (messageDialog != null && messageDialog.isShowing() && messageDialog.getContext() == ctx) {
						messageDialog.setMessage(message);
						return;
					}
					// The OK button only dismisses, since its listener is null. The new dialog is
					// stored so the next message can reuse it.
					messageDialog = createAlertBuilder(ctx).setMessage(message)
							.setPositiveButton(R.string.dialog_ok, null).show();
				} catch (RuntimeException e) {
					// no window for a non-activity context: a toast instead
					logException(TAG, e);
					showToast(ctx, message);
				}
			}
		});
	}

	public static void showAlertDialog(Context context, int resId) {
		// Resolves the string on the calling thread with the given context, then posts it the way
		// showMessage does.
		showMessage(context, context.getString(resId), null);
	}

	public static void dismissMessages(Context context) {
		if (messageDialog != null) {
			// The reference is cleared so the next showMessage builds a new dialog. The context
			// argument is not used.
			messageDialog.dismiss();
			messageDialog = null;
		}
	}

	public static AlertDialog.Builder createAlertBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}

	public static void hideSoftKeyboard() {
		Activity activity = MCClient.getCurrentInstance();
		// The keyboard is tied to the focused view's window; with no current activity or no
		// focused view, nothing happens.
		if (activity != null && activity.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/** The rooted-device warning, shown once through TamperAlertTask. */
	public static void showFirmwareTamperingWarning(Context context, Handler handler) {
		// Posts a new TamperAlertTask on every call; the handler must not be null.
		handler.post(new TamperAlertTask(context));
	}

	/** The voice-mail feature has no number to call: the user is told where to set it. */
	public static void onVoiceMailNumberMissing() {
		showToast(getContext().getString(R.string.enterprise_number_settings_voice_mail_number));
	}

	/** Asks for the take number: opens the settings screen that holds it. */
	public static void promptTakeNumber(Context context) {
		Intent intent = new Intent(context, MiscSettings.class);
		// NEW_TASK is needed because the context may be a service or the application context,
		// which cannot start an activity without it. promptDeskNumber takes an activity and needs
		// no flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Asks for the desk phone number (feature 4): opens the settings screen that holds it. */
	public static void promptDeskNumber(Activity activity) {
		activity.startActivity(new Intent(activity, FMCNumberSettings.class));
	}

	// ---------------------------------------------------------------- brand

	/** Reads the brand, the application's label, into MCClient.clientBrand. */
	public static String readAppName(Context context) {
		// A null context leaves the brand as it was and returns the current value, which may be
		// null.
		if (context != null) {
			MCClient.clientBrand = context.getString(R.string.app_name);
		}
		return MCClient.clientBrand;
	}

	private static String getBrand() {
		// The label is read again on every call while the brand is still empty. A brand that is
		// still null afterwards is returned as "", so every comparison gives false instead of
		// throwing.
		if (isEmpty(MCClient.clientBrand)) {
			readAppName(getContext());
		}
		return MCClient.clientBrand == null ? "" : MCClient.clientBrand;
	}

	public static boolean isAmc() {
		return BRAND_AMC.equalsIgnoreCase(getBrand());
	}

	public static boolean isAmcPlus() {
		return BRAND_AMC_PLUS.equalsIgnoreCase(getBrand());
	}

	public static boolean isTelecomItalia() {
		return BRAND_TELECOM_ITALIA.equalsIgnoreCase(getBrand());
	}

	public static boolean isNfonMode() {
		// Prefix match on the lowercased brand: any label beginning with BRAND_NFON, in any case,
		// counts.
		return getBrand().toLowerCase().startsWith(BRAND_NFON);
	}

	public static boolean isMobileClientBrand() {
		return BRAND_MOBILE_CLIENT.equalsIgnoreCase(getBrand());
	}

	public static boolean isForumBrand() {
		return BRAND_FORUM.equalsIgnoreCase(getBrand());
	}

	public static boolean isBusinessVpbxBrand() {
		return BRAND_BUSINESS_VPBX.equalsIgnoreCase(getBrand());
	}

	public static boolean isAvcOneBrand() {
		return BRAND_AVC_ONE.equalsIgnoreCase(getBrand());
	}

	public static boolean isMaxiMobileBrand() {
		return BRAND_MAXI_MOBILE.equalsIgnoreCase(getBrand());
	}

	public static boolean isMcPhoneBrand() {
		return BRAND_MC_PHONE.equalsIgnoreCase(getBrand());
	}

	public static boolean isDigitalPhoneBrand() {
		return BRAND_DIGITAL_PHONE.equalsIgnoreCase(getBrand());
	}

	/** Operator, reseller, partner, OEM and privacy-portal builds: no brand of this code is one. */
	public static boolean isOperatorBuild() {
		return false;
	}

	public static boolean isResellerBuild() {
		return false;
	}

	public static boolean isPartnerBuild() {
		return false;
	}

	public static boolean isOemBuild() {
		return false;
	}

	public static boolean isPrivacyPortalBuild() {
		return false;
	}

	/** The EULA shown at the first start is the Italian one of the Telecom Italia brand. */
	public static boolean isEulaRequired() {
		return isTelecomItalia();
	}

	public static int getThemeResId() {
		return R.style.Theme_Default;
	}

	/** The application theme (Theme.Default) is the light Holo theme. */
	public static boolean isLightTheme() {
		return true;
	}

	public static boolean shouldHideTitle() {
		return isAmc();
	}

	public static boolean useCustomLabelFont() {
		return isTelecomItalia();
	}

	public static boolean allowHiddenDialpad() {
		return isTelecomItalia();
	}

	public static void applyBranding(Activity activity) {
		// The title is the brand itself, which may be "" when no label could be read.
		activity.setTitle(getBrand());
	}

	/** Neither Wi-Fi nor mobile data is available: the client can only call over GSM. */
	public static boolean isLimitedFunctionality() {
		return !NetworkMonitor.isWifiAvailable() && !NetworkMonitor.isMobileAvailable();
	}

	public static boolean isHotspotMode() {
		return false;
	}

	/** AMC has only the VoIP functions (no status page). */
	public static boolean isStatusMenuEnabled() {
		return !isAmc();
	}

	public static boolean isHandoverHidden() {
		return isAmcPlus();
	}

	public static boolean isManualSetupDisabled() {
		return isNfonMode();
	}

	public static boolean isAudioSeparationDefault() {
		return isAmc() || isAmcPlus();
	}

	public static boolean isAudioSeparationForced() {
		return isAmcPlus();
	}

	public static boolean isAutoHandoverDisabled() {
		return isAmcPlus();
	}

	public static boolean isLegacyController() {
		return false;
	}

	public static boolean isStatusReportingEnabled() {
		return true;
	}

	public static boolean isRcsEnabled() {
		return isTelecomItalia();
	}

	/** Telecom Italia's two presence states (available, do not disturb). */
	public static boolean isBasicPresence() {
		return isTelecomItalia();
	}

	public static boolean isPresenceListEnabled() {
		return true;
	}

	public static boolean isMultiplePresenceSelection() {
		return isTelecomItalia();
	}

	/** A contact's presence is shown once one is known (state above 0). */
	public static boolean isPresenceShown(long presenceId) {
		return presenceId > 0;
	}

	public static boolean isSipContactMode() {
		return isAmc();
	}

	/** AMC is the multi-mode client (its configuration may be downloaded in multi mode). */
	public static boolean isMultiModeClient() {
		return isAmc();
	}

	public static boolean isWidgetFeaturesBlocked() {
		return false;
	}

	/** The start-up LCR and feature downloads run unless the brand provisions by SMS. */
	public static boolean shouldRunDownloads() {
		return !isAmc();
	}

	/** First run: no SIP account is configured yet. */
	public static boolean isInitialSetup() {
		// A null or empty SIP user name counts as a first run; a user name made only of spaces
		// does not.
		return isEmpty(ClientSettings.getSipUsername());
	}

	public static boolean isRedirectServerFlagNeeded() {
		return isAmc();
	}

	public static boolean isFeatureListLocked() {
		return false;
	}

	/** A feature ("dnd feature via https", "corporate contact lookup", ...) is offered by the brand. */
	public static boolean isFeatureEnabled(String featureName) {
		// The feature name is not looked at: every feature is on or off together, by brand.
		return !isAmc();
	}

	/** The controller's HTTPS interface is reachable: a registrar is configured. */
	public static boolean isHttpsEnabled() {
		// Needs both a non-empty registrar and a controller that ClientSettings does not report as
		// older than 19. isDndSupported follows this directly.
		return isNotEmpty(ClientSettings.getSipRegistrar()) && !ClientSettings.isControllerOlderThan19();
	}

	public static boolean isDndSupported() {
		return isHttpsEnabled();
	}

	public static boolean isOtaAllowed() {
		return !isAmc();
	}

	public static boolean isBrandExcluded(String brand) {
		return BRAND_AMC.equalsIgnoreCase(brand);
	}

	public static boolean isIlbcSupported() {
		return true;
	}

	public static CharSequence[] getCodecEntries() {
		Context context = getContext();
		List<CharSequence> codecs = new ArrayList<CharSequence>();
		codecs.add(context.getString(R.string.settings_voip_codec_ulaw));
		// isIlbcSupported is constant true, so the result holds two entries, ulaw first.
		if (isIlbcSupported()) {
			codecs.add(context.getString(R.string.settings_voip_codec_ilbc));
		}
		return codecs.toArray(new CharSequence[codecs.size()]);
	}

	public static List<String> getClientPackageNames() {
		// Arrays.asList returns a fixed-size view backed by the array. add and remove throw, and
		// set would change CLIENT_PACKAGES for every later caller.
		return Arrays.asList(CLIENT_PACKAGES);
	}

	// ---------------------------------------------------------------- licensing

	/** This build runs under a licence key or the 30-day trial. */
	public static boolean isLicensingActive() {
		return !isAmc();
	}

	public static boolean isServerBasedLicensing() {
		// Read from the LicensingSettings store on each call; the value is not cached.
		return SettingsStore.getBooleanValue(getContext(), "LicensingSettings", "server_based_licensing");
	}

	public static boolean isServerLicensedBrand(String brand) {
		// Compares the brand passed in, not the running brand.
		return BRAND_AMC_PLUS.equalsIgnoreCase(brand);
	}

	public static boolean isActivationDisabled() {
		return isAmcPlus();
	}

	public static boolean isActivationHiddenForBrand(String brand) {
		return BRAND_AMC.equalsIgnoreCase(brand);
	}

	public static boolean isFreeUserAllowed() {
		return isTelecomItalia();
	}

	// ---------------------------------------------------------------- device

	public static boolean isTablet() {
		// The mask keeps only the size bits. The size constants grow from small (1) to xlarge (4),
		// so large and xlarge screens count as tablets.
		int size = getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isHtcOne() {
		// A substring match after upper-casing, so any model name containing the text matches.
		return Build.MODEL != null && Build.MODEL.toUpperCase().contains("HTC ONE");
	}

	public static boolean isHtcSenseUi(Context context) {
		// The context parameter is not used; only the manufacturer is compared.
		return "HTC".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isHuaweiDevice() {
		return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isSamsungDuos() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.toUpperCase().contains("DUOS");
	}

	public static boolean isBlackBerry() {
		return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER) || "RIM".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Devices whose native call screen the client does not cover (Samsung Duos, BlackBerry). */
	public static boolean isExcludedDevice() {
		return isSamsungDuos() || isBlackBerry();
	}

	public static void checkBlacklistedDevice() {
		if (isExcludedDevice()) {
			log(TAG, "device " + Build.MANUFACTURER + " " + Build.MODEL + " keeps its native call screen", LogLevel.INFO);
		}
	}

	public static boolean isMultiSimDevice() {
		// TelephonyManager has no getPhoneCount before API 23, so only the model test applies
		// there. From API 23 on, more than one phone slot counts.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return isSamsungDuos();
		}
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneCount() > 1;
	}

	public static boolean isDualModeDevice() {
		PackageManager pm = getContext().getPackageManager();
		// Both Wi-Fi and telephony hardware must be present.
		return pm.hasSystemFeature(PackageManager.FEATURE_WIFI) && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean isAirplaneModeOn() {
		Context context = getContext();
		// A missing setting defaults to 0, so missing means off.
		return context != null && Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static boolean isPowerSaveMode() {
		Context context = getContext();
		// isPowerSaveMode exists from API 21; older devices report false.
		if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isPowerSaveMode();
	}

	public static boolean isDozeSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isBatteryOptimizationIgnored(Context context) {
		// Before API 23 there is no Doze, so the app counts as already exempt, and
		// needsBatteryOptimizationExemption returns false.
		if (!isDozeSupported()) {
			return true;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
	}

	public static boolean needsBatteryOptimizationExemption(Activity activity) {
		return isDozeSupported() && !isBatteryOptimizationIgnored(activity);
	}

	public static void requestBatteryOptimizationIgnore(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		// The system dialog needs this app's package: URI, and the platform also requires the app
		// to hold REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		activity.startActivity(intent);
	}

	public static boolean skipBatteryOptimizationCheck() {
		return !isDozeSupported();
	}

	/** Only TLS 1.2 and later are enabled on the client's TLS sockets. */
	public static void configureSocket(SSLSocket socket) {
		List<String> enabled = new ArrayList<String>();
		// Filters the socket's own supported list, so no protocol the platform lacks is ever
		// requested.
		for (String protocol : socket.getSupportedProtocols()) {
			if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) {
				enabled.add(protocol);
			}
		}
		// When neither TLS 1.2 nor 1.3 is supported, the enabled set is left as it was. Setting it
		// to empty would make every handshake fail.
		if (!enabled.isEmpty()) {
			socket.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
		}
	}

	public static void cancelTimer(Timer timer) {
		if (timer != null) {
			// A cancelled Timer cannot be reused, so a new Timer is needed to schedule again.
			timer.cancel();
		}
	}

	// ---------------------------------------------------------------- network

	private static NetworkInfo getActiveNetwork() {
		Context context = getContext();
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network; the checks below
		// treat that as not connected.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWlanAvailable() {
		NetworkInfo info = getActiveNetwork();
		// Only the active network is looked at. When mobile data is the default, this reports
		// false even if Wi-Fi is connected.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isGprsAvailable() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static boolean isGprsRoaming() {
		NetworkInfo info = getActiveNetwork();
		// Unlike the other checks, this one does not require the network to be connected.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isRoaming();
	}

	/** Cellular data is off for the client (cellular mode 0): only Wi-Fi is used. */
	public static boolean isWifiOnlyMode() {
		return ClientSettings.isModeOff();
	}

	/** An HTTPS request for the feature can go out now: Wi-Fi, or mobile data the settings allow. */
	public static boolean canMakeDataConnection(String featureName) {
		// Wi-Fi is always acceptable. Mobile data is accepted only when the cellular mode setting
		// is not off. The answer is logged with the feature name.
		boolean possible = isWlanAvailable() || (isGprsAvailable() && !ClientSettings.isModeOff());
		log(TAG, "canMakeDataConnection(" + featureName + "): " + possible, LogLevel.DEBUG);
		return possible;
	}

	// ---------------------------------------------------------------- calls and audio

	private static AudioManager getAudioManager() {
		// Every audio helper dereferences this result, so all of them need a context.
		return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public static void setMicMuted(boolean muted) {
		getAudioManager().setMicrophoneMute(muted);
	}

	public static boolean isNativeMuted() {
		return getAudioManager().isMicrophoneMute();
	}

	public static boolean isNativeMuteAvailable() {
		return getAudioManager() != null;
	}

	public static boolean isSpeakerRouted() {
		return getAudioManager().isSpeakerphoneOn();
	}

	@SuppressWarnings("deprecation")
	public static boolean isWiredHeadsetOn() {
		return getAudioManager().isWiredHeadsetOn();
	}

	private static TelecomManager getTelecomManager(Context context) {
		// TelecomManager exists from API 21. The null returned for older devices makes the call
		// helpers do nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return null;
		}
		return (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
	}

	/** Ends the GSM call (TelecomManager, API 28 and later). */
	public static void endCall(Context context) {
		try {
			TelecomManager tm = getTelecomManager(context);
			// endCall needs API 28 and the ANSWER_PHONE_CALLS permission. A refusal throws
			// SecurityException, which is caught and logged here.
			if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				tm.endCall();
			}
		} catch (RuntimeException e) {
			logException(TAG, "endCall failed", e);
		}
	}

	/** Answers the ringing GSM call (TelecomManager, API 26 and later). */
	public static void acceptCall(Context context) {
		try {
			TelecomManager tm = getTelecomManager(context);
			// acceptRingingCall needs API 26 and phone-answering permission; a refusal is caught
			// and logged.
			if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				tm.acceptRingingCall();
			}
		} catch (RuntimeException e) {
			logException(TAG, "acceptCall failed", e);
		}
	}

	public static void openNativeInCallScreen(Context context) {
		try {
			TelecomManager tm = getTelecomManager(context);
			if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// showInCallScreen exists from API 23; false keeps the dialpad hidden.
				tm.showInCallScreen(false);
			}
		} catch (RuntimeException e) {
			logException(TAG, "showInCallScreen failed", e);
		}
	}

	/** Closes the client's call screen. */
	public static void finishCallScreen(Context context) {
		CallCard callCard = CallCard.getInstance();
		// getInstance can return null when no call screen exists. The context parameter is not
		// used.
		if (callCard != null) {
			callCard.finish();
		}
	}

	/** GSM call control (end, accept) is possible through TelecomManager. */
	public static boolean isCallControlSupported() {
		// Matches the API 28 limit of endCall, although acceptCall alone works from API 26.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
	}

	public static boolean isHangupBlocked() {
		return isHuaweiDevice();
	}

	/** The client's own call screen is shown for calls (not on the excluded devices). */
	public static boolean usesClientCallScreen() {
		return !isExcludedDevice();
	}

	public static boolean isHandbackSupported() {
		return !isExcludedDevice();
	}

	/** The native dialer is always used on the devices that block the outgoing-call broadcast. */
	public static boolean isFallbackModeForced() {
		return isHuaweiDevice();
	}

	/** The native dialer is used while the client has no SIP service or its calls are off. */
	public static boolean isFallbackModeRequired(SipService service) {
		return service == null || ClientSettings.getDialMode() == 1;
	}

	public static DtmfSequenceMapper getDtmfMapper() {
		// A new mapper is created on each call. The isAmc brand gets the context-bound mapper;
		// every other brand gets the plain DtmfMapper.
		if (isAmc()) {
			return new AastraDtmfMapper(getContext());
		}
		return new DtmfMapper();
	}

	// ---------------------------------------------------------------- OTA, application

	public static void startOtaDownload(Context context, boolean force) {
		// A forced download passes false then true; a normal one passes true then false.
		new OtaDialogThread(context, !force, force).start();
	}

	/** The configuration download the registrar asked for (X-Jalreto-Force-Config-Download). */
	public static void startConfigDownload(Context context, boolean showDialog, boolean multiMode) {
		log(TAG, "forced configuration download, multi mode " + multiMode, LogLevel.INFO);
		// multiMode only goes to the log; the thread receives showDialog and true.
		new OtaDialogThread(context, showDialog, true).start();
	}

	/** Restarts the client with its (restored or reset) settings. */
	public static void resetApplication(Context context, boolean showActivity) {
		Context ctx = context != null ? context : getContext();
		// The service is stopped before it is started again, so a running instance is torn down
		// and rebuilt with the current settings.
		ctx.stopService(new Intent(ctx, SipService.class));
		ctx.startService(new Intent(ctx, SipService.class));
		if (showActivity) {
			Intent intent = new Intent(ctx, MCClient.class);
			// NEW_TASK is needed because ctx may be the application context rather than an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}

	/** Stops the service and closes the client. */
	public static void exitClient() {
		Context ctx = getContext();
		// Each step is skipped when its object is missing: with no context nothing is stopped, and
		// with no current activity nothing is finished.
		if (ctx != null) {
			ctx.stopService(new Intent(ctx, SipService.class));
		}
		MCClient client = MCClient.getCurrentInstance();
		if (client != null) {
			client.finish();
		}
	}

	/** After an uncaught exception: the trace is written out and the service restarted. */
	public static void performRecovery() {
		// The log is flushed first so the trace is written out before the restart. If the service
		// is still running, startService only delivers a new start command.
		Logger.flush();
		Context ctx = getContext();
		if (ctx != null) {
			ctx.startService(new Intent(ctx, SipService.class));
		}
	}

	// ---------------------------------------------------------------- features

	/** Directory of the feature files, ending with a separator. */
	public static String getFeatureDir(Context context) {
		return context.getFilesDir().getAbsolutePath() + File.separator;
	}

	/** A downloaded feature file holds a "# DTMFLIST" block. */
	public static boolean isValidFeatureFile(String content) {
		// A case-sensitive substring test: the marker anywhere in the text passes.
		return isNotEmpty(content) && content.contains("# DTMFLIST");
	}

	/** The voice-mail feature, whose state the main screen shows (MCClient.lcrStatusKey). */
	public static boolean isInCallFeatureId(long featureId) {
		return featureId == FEATURE_VOICE_MAIL;
	}

	/** The DND features, whose presence makes the DND toggle available. */
	public static boolean isOutCallFeatureId(long featureId) {
		return featureId == FEATURE_DND_ON || featureId == FEATURE_DND_OFF;
	}

	/** Hidden-feature bit mask: bit i hides feature 101 + i. */
	public static int[] toFeatureIdArray(Long mask) {
		List<Integer> ids = new ArrayList<Integer>();
		long value = mask == null ? 0 : mask.longValue();
		// Bit i maps to feature 101 + i, so mask 5 (binary 101) gives {101, 103}. value is never
		// shifted, so a positive mask tests bits 0 to 62. A null, zero or negative mask yields an
		// empty array.
		for (int bit = 0; bit < 63 && value > 0; bit++) {
			if ((value & bitMask(bit)) != 0) {
				ids.add(101 + bit);
			}
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	/** The feature's DTMF sequence calls the voice mail number. */
	public static boolean isVoiceMailFeature(long featureId) {
		// Null for an unknown feature id, which reads as not a voice-mail feature.
		Feature feature = FeatureManager.findFeature(featureId);
		return feature != null && feature.hasVoiceMailNumber();
	}

	/** The URL that switches DND on through the controller's HTTPS interface. */
	public static String getDndEnableCode() {
		return getDndUrl("enable_dnd");
	}

	public static String getDndDisableCode() {
		return getDndUrl("disable_dnd");
	}

	private static String getDndUrl(String action) {
		// Registrar and port are inserted as they are; only the user name is URL-encoded. A user
		// "a b" is sent as user=a+b.
		return String.format("https://%s:%s/client_contact.cgi?action=%s&user=%s", ClientSettings.getSipRegistrar(),
				ClientSettings.getHttpsPort(), action, urlEncode(ClientSettings.getUsername()));
	}

	/** The DND state the controller confirmed, kept in DNDStatusSettings/dnd_active. */
	public static void setDndEnabled(boolean enabled) {
		// The state is stored first, then the notification follows it. A new Notifier is created
		// on each call.
		SettingsStore.putBoolean(getContext(), "DNDStatusSettings", "dnd_active", enabled);
		// the DND notification (and the widget's DND text) follows the state
		Notifier notifier = new Notifier(getContext());
		if (enabled) {
			notifier.showDndNotification(getContext().getString(R.string.feature_dnd_active));
		} else {
			notifier.cancelNotification(Notifier.NOTIFICATION_DND);
		}
	}

	/** A changed forwarding or DnD status: the feature list is reloaded and refreshed. */
	public static void saveForwardingFeatures() {
		// Only flags are set here; the reload and the refresh happen wherever FeatureManager
		// checks them.
		FeatureManager.reloadPending = true;
		FeatureManager.refreshPending = true;
	}

	/** The forwarding status text for the widget, one active forward a line. */
	public static String getForwardingStatus() {
		return SettingsStore.getValue(getContext(), "ForwardingStatusSettings", "forwarding_status");
	}

	/**
	 * Keeps the widget's forwarding status with a feature code sent: a forward (a feature under
	 * 160 "Forward always", 163 "Forward on busy" or 166 "Forward on no answer") adds that
	 * forward's name, as the widget panel matches it, as a line; cancelling forwarding (110)
	 * clears the text.
	 */
	public static void saveForwardingStatus(String code) {
		// Until the feature list has loaded, no feature is found, and the stored status is left
		// untouched.
		Feature feature = FeatureManager.featuresLoaded ? FeatureManager.findFeatureByCode(code) : null;
		long forward = feature == null ? -1 : feature.getParentCommandId();
		String status = "";
		if (feature != null && feature.getCommandId() == 110L) {
			// cancelled: no forward is in force
		} else if (forward == 160L || forward == 163L || forward == 166L) {
			// The forward's name is the text of DTMF_ID_<parent id>, for example DTMF_ID_163.
			String name = getContext().getString(getStringResId((int) forward));
			status = getForwardingStatus();
			// The name is appended with a newline only when it is not already contained, so
			// sending the same forward twice keeps a single line.
			status = status.contains(name) ? status : status + name + '\n';
		} else {
			// Any other code leaves the stored text unchanged.
			return;
		}
		SettingsStore.putString(getContext(), "ForwardingStatusSettings", "forwarding_status", status);
	}

	/** The DnD state of a status NOTIFY or header: "true", "yes", "on" or "1". */
	public static boolean parseDndStatus(String status) {
		return toBoolean(status);
	}

	// ---------------------------------------------------------------- registration

	/** Keeps the registrar's failure reason in the log for the trace. */
	public static void setErrorReason(String reason) {
		// The reason is only logged; nothing is stored.
		log(TAG, "registration failed: " + reason, LogLevel.WARNING);
	}

	/** The id of a presence invitation (XML "id" element) is logged for the trace. */
	public static void handleInvitationId(org.w3c.dom.Element element) {
		// getTextContent joins the text of all descendants of the element, which must not be null.
		log(TAG, "presence invitation id: " + element.getTextContent(), LogLevel.INFO);
	}
}
