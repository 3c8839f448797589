/*
 * Validates SMS messages that either license the client or push configuration into SettingsStore,
 * and applies them. processReceivedSms takes the last body and sender from SmsIntentReceiver and
 * routes on the second comma-separated token. A license id goes to handleLicenseSms, which either
 * resets the license or checks an MD5 digest tied to the sender and then stores a key derived from
 * the device id. One of three configuration ids goes to applyGeneralSettings, applyNetworkSettings
 * or applyDownloadConfig. Those readers consume fields strictly in order: "-1" leaves a setting
 * unchanged and "-2" clears or resets it. The static flags validLicense and configApplied are
 * shared state written by these calls.
 */
package com.jalreto.mcclient.gui.aastra;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.SmsIntentReceiver;
import com.jalreto.mcclient.gui.settings.OtaDownloadHelper;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.LicenseManager;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.ui.FmcAlertDialog;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.util.AppUtils;
import com.jalreto.util.FeatureManager;
import com.jalreto.util.LcrTable;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Processes licensing and configuration SMS messages and applies
 * their values to the client settings.
 */
public final class ProvisioningSmsProcessor {

	private final boolean active = true;

	/** Log tag */
	private static String logTag = "AcmeSMSProcessor";
	/** Context used to store the received settings */
	private final Context context;

	/**
	 * Set by processReceivedSms to whether the last body is a general configuration message (id
	 * 27872C). It is set before any sender or content check, and it is static, so every instance
	 * shares it.
	 */
	public static boolean validLicense;
	/**
	 * Written only by applyNetworkSettings. applyGeneralSettings declares a local of the same
	 * name, so general messages leave this field as it was.
	 */
	public static boolean configApplied;
	/**
	 * Posts the OTA download outcome from the background thread started in applyDownloadConfig.
	 */
	private final Notifier notifier;
	private AlertDialog dialog;

	/**
	 * The context is the target of every SettingsStore write made by the apply methods, and it
	 * also builds the Notifier.
	 */
	public ProvisioningSmsProcessor(Context context) {
		this.context = context;
		notifier = new Notifier(context);
	}

	private void setDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Validate the licensing message prefix
	 *
	 * @param msgBody the message body - parameters separated by commas
	 * @return true if the message id is "27872L"
	 */
	public static boolean isLicenseMessage(String msgBody) {
		// StringTokenizer splits on each comma and skips empty fields, so "a,,27872L" yields the
		// tokens a and 27872L. A body with fewer than two tokens returns false without logging.
		final String SP = ",";
		boolean retVal = false;
		StringTokenizer st = new StringTokenizer(msgBody, SP);

		if (st.hasMoreTokens()) {
			String msgName = st.nextToken();

			if (st.hasMoreTokens()) {
				String msgNumericId = st.nextToken();

				// Because the tokenizer never returns an empty token, this branch is reached for
				// any body with two tokens. Only the second token's text decides the result.
				if (!((msgName == null) || "".equals(msgName))) {
					if (msgNumericId.equalsIgnoreCase("27872L")) {
						retVal = true;
						Logger.debug(logTag,"msgNumericId == 27872L");
					} else {
						Logger.debug(logTag,"msgNumericId != 27872L, msgNumericId: [" + msgNumericId + "]");
					}

				} else {
					Logger.debug(logTag, "msgName empty!  not licensing message");
				}
			}
		}
		return retVal;
	}

	/**
	 * Derives a numeric license key from the device id returned by AppUtils.getDeviceId, reading
	 * at most its first 16 characters. Each character's digit value plus its rnd offset, taken mod
	 * 10, is added to an accumulator. Before every even index after the first, the accumulator is
	 * multiplied by 10. The cube of the accumulator, reduced mod 2^32 at each step, is then
	 * divided by 7351.
	 */
	public static String computeLicenseCode() {
		String imei = AppUtils.getDeviceId();
		long temp = 0;
		// per-digit offsets for the license code
		int[] rnd = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		// 2^32, the modulus applied after every addition and multiplication.
		long MAX_UINT = 4294967296L;//2^32
		for (int i = 0; (i < imei.length()) && (i < rnd.length); i++) {
			// Digits are folded in pairs. With per-digit values 1, 2, 3, 4 the accumulator goes 1,
			// 3, 33, 37, because the multiply happens only before indices 2, 4, 6 and so on.
			if ((i > 0) && (i % 2 == 0))
				temp = (10 * temp) % MAX_UINT;

			// Subtracting 48 turns an ASCII digit into its value, so '7' becomes 7, before the
			// offset is added.
			long tmp = ((((int) imei.charAt(i) - 48 + rnd[i]))) % 10;
			temp = (temp + tmp) % MAX_UINT;
		}
		// The cube is below 2^32 after the last modulo, so dividing by 7351 gives at most 584269,
		// which fits in an int. For example, an accumulator of 37 gives 50653 / 7351 = 6.
		int licenseKey = (int) ((temp * temp % MAX_UINT) * temp % MAX_UINT / 7351);
		return Integer.toString(licenseKey);
	}

	/**
	 * Validate a global configuration message prefix
	 *
	 * @param msgBody the message body - parameters separated by commas
	 * @return true if the prefix is valid
	 */
	public static boolean isConfigMessage(String msgBody) {

		// Uses the same tokenizing rule as isLicenseMessage but accepts any of the three
		// configuration ids, case-insensitively. It only classifies the body and does not check
		// that the fields after the id are present.
		final String SP = ",";
		boolean retVal = false;


		StringTokenizer st = new StringTokenizer(msgBody, SP);
		String msgName, msgNumericId;

		if (st.hasMoreTokens()) {
			msgName = st.nextToken();

			if (st.hasMoreTokens()) {
				msgNumericId = st.nextToken();

				if (!(("".equals(msgName)) || (msgName == null))) {

					if (msgNumericId.equalsIgnoreCase("27872C")) {
						retVal = true;
						Logger.log(logTag,"msgNumericId == 27872C");
					} else if (msgNumericId.equalsIgnoreCase("27873C")) {
						retVal = true;
						Logger.log(logTag,"msgNumericId == 27873C");
					} else if (msgNumericId.equalsIgnoreCase("27874C")) {
						retVal = true;
						Logger.log(logTag,"msgNumericId == 27874C");
					} else {
						Logger.log(logTag,"msgNumericId != 27872C or 27873C, msgNumericId: [" + msgNumericId + "]");
					}

				} else {
					Logger.log(logTag, "msgName empty!  not configuration message");
				}
			}
		}
		return retVal;
	}




	/**
	 * Dispatch a trusted SMS to the license or configuration handler.
	 *
	 * @param msgBody         message body to be applied
	 * @param retrievedNumber the sender number
	 * @return true if the message was handled successfully
	 */
	private boolean handleTrustedSms(String msgBody, String retrievedNumber) {
		// Does the same routing as processReceivedSms, but on the arguments passed in rather than
		// the last received SMS. It rewrites the sender parameter after removing a leading "//".
		boolean retVal = false;

		if ((retrievedNumber != null) && ("".equals(retrievedNumber))) {
			Logger.debug(logTag, "Invalid Sender ID");
		} else if (AppUtils.isEmpty(msgBody)) {
			Logger.debug(logTag, "Invalid Message");
		} else {
			if (retrievedNumber.startsWith("//"))
				retrievedNumber = retrievedNumber.substring(2);
			Logger.debug(logTag, "Our Trusted SMS Message received");
			if (isLicenseMessage(msgBody)) {
				retVal = handleLicenseSms(msgBody, retrievedNumber);
			} else if (isConfigMessage(msgBody)) {

				final String SP = ",";
				// The id is read again here because isConfigMessage returns only a boolean.
				// isConfigMessage already required two tokens, so these nextToken calls cannot run
				// out.
				StringTokenizer st = new StringTokenizer(msgBody, SP);

				// first is message key
				st.nextToken();

				String msgNumericId = st.nextToken();

				if (msgNumericId.equalsIgnoreCase("27872C")) {
					retVal = applyGeneralSettings(msgBody);
				} else if (msgNumericId.equalsIgnoreCase("27873C")) {
					retVal = applyNetworkSettings(msgBody);
				} else if (msgNumericId.equalsIgnoreCase("27874C")) {
					retVal = applyDownloadConfig(msgBody);
				} else {
					Logger.log(logTag,"msgNumericId != 27872C or 27873C, msgNumericId: [" + msgNumericId + "]");
				}

			} else {
				Logger.debug(logTag, "Not a licensing or config message");
			}
		}
		return retVal;
	}

	private static void logWaitingForSample() {
		Logger.debug(logTag, "Hurry......Message actualy processing will be done when we have the sample SMS");
	}

	/**
	 * A narrower variant of isConfigMessage that accepts only the general configuration id 27872C.
	 * processReceivedSms uses it to set validLicense.
	 */
	public static boolean isGeneralConfigMessage(String msgBody) {
		final String SP = ",";
		boolean retVal = false;

		StringTokenizer st = new StringTokenizer(msgBody, SP);
		String msgName, msgNumericId;

		if (st.hasMoreTokens()) {
			msgName = st.nextToken();

			if (st.hasMoreTokens()) {
				msgNumericId = st.nextToken();

				if (!(("".equals(msgName)) || (msgName == null))) {

					if (msgNumericId.equalsIgnoreCase("27872C")) {
						retVal = true;
						Logger.log(logTag,"msgNumericId == 27872C");
					} else {
						Logger.log(logTag,"msgNumericId != 27872C or 27873C, msgNumericId: [" + msgNumericId + "]");
					}

				} else {
					Logger.log(logTag, "msgName empty!  not configuration message");
				}
			}
		}
		return retVal;
	}

	/**
	 * Checks the digest in a license message laid out as name, id, base64 field, digest. The
	 * base64 field must decode to at least five characters. The digest field must equal
	 * AppUtils.md5Hex of a string built from the decoded text and the sender. Any
	 * RuntimeException, such as a missing token, yields false.
	 */
	private static boolean verifyLicenseMessage(String msgBody, String retrievedNum) {

		final String SP = ",";
		final String LICENSE_CODE_STR = "Aastra_MC_License";
		boolean retVal = false;

		try {
			StringTokenizer st = new StringTokenizer(msgBody, SP);
			String token = st.nextToken();

			// The name and id are skipped only when they match. A body that starts straight with
			// the base64 field is read the same way, but a different leading name is itself taken
			// as the base64 field.
			if (LICENSE_CODE_STR.equalsIgnoreCase(token)) {
				token = st.nextToken();

			}

			if ("27872L".equalsIgnoreCase(token)) {
				token = st.nextToken();
			}
			Logger.log(logTag,"the begin@isValidLicenseMessage token is:"+token);
			final String base64last5digits = token;
			final String md5Base64 = st.nextToken();
			String last5digits;

			try {
				// A decoding failure is caught here and returns false before any digest is
				// computed.
				final byte[] last5digitsArray = Base64.decode(base64last5digits, Base64.DEFAULT);
				last5digits = new String(last5digitsArray);
				Logger.log(logTag,last5digits);

			} catch (Exception e) {
				Logger.log(logTag,"Failed to decode base64(last5digits): " + base64last5digits);
				e.printStackTrace();
				return retVal;
			}

			// Only the minimum length is checked, so a longer decoded text is used whole in the
			// digest input.
			if (last5digits.length() < 5) {
				Logger.log(logTag,"Severe error processing license message.  last5digits" + " is less than 5 digits: " + last5digits);
				return retVal;
			}

			String md5String;

			// For the sender "OTA" the input is the decoded text, a colon, then the configured
			// calling number. Any other sender gives sender, colon, decoded text, so sender
			// +4912345 with decoded 12345 hashes "+4912345:12345".
			if ("OTA".equalsIgnoreCase(retrievedNum))
				try {
					md5String = last5digits + ":" + ClientSettings.getCallingNumberChecked();

				} catch (Exception e) {
					Logger.logException(e);
					md5String = null;
				}
			else
				md5String = retrievedNum + ":" + last5digits;

			Logger.log(logTag,"going to take md5 digest of: " + md5String);

			String md5Hex = AppUtils.md5Hex(md5String);

			Logger.log(logTag,"md5 digest: " + md5Hex);

			// The comparison is exact and case-sensitive, so the digest field must match md5Hex's
			// output character for character.
			if (!md5Base64.equals(md5Hex)) {
				Logger.log(logTag,"md5 digest did not match.  given: " + md5Base64 + ", expected: " + md5Hex);
				return retVal;
			}

			retVal = true;

		} catch (RuntimeException e) {
			Logger.error(logTag, "Exception processing license message: \n" + e.getMessage());
		}
		return retVal;
	}

	private AlertDialog getDialog()
	{
		return dialog;
	}

	/**
	 * Recognises a reset request: after the optional name and id, the next token, trimmed, must be
	 * "-2". "27872L, -2" returns true, and so does the same body behind the expected name.
	 * "X,27872L,-2" returns false because X itself is tested. A body with only name and id returns
	 * false.
	 */
	public static boolean isLicenseResetMessage(String msgBody) {

		final String SP = ",";
		final String LICENSE_CODE_STR = "Aastra_MC_License";
		final String RESET_CODE = "-2";
		boolean retVal = false;

		try {
			StringTokenizer st = new StringTokenizer(msgBody, SP);
			String token = st.nextToken();

			if (LICENSE_CODE_STR.equalsIgnoreCase(token)) {
				token = st.nextToken();

			}

			if ("27872L".equalsIgnoreCase(token)) {
				if(st.hasMoreTokens())
					token = st.nextToken();
				else
					return retVal;
			}
			Logger.log(logTag,"the begin token is:"+token);

			if ("".equals(token) || token == null)
				return retVal;

			if (!token.trim().equals(RESET_CODE))
				return retVal;
			else
				retVal = true;

		} catch (RuntimeException e) {
			Logger.error(logTag, "Exception processing license message: \n" + e.getMessage());
		}
		return retVal;
	}



	/**
	 * Dispatch a configuration message to the handler for its message id.
	 *
	 * @param msgBody the message body - parameters separated by commas
	 * @return true if the configuration was applied
	 */
	private boolean dispatchConfigMessage(String msgBody) {

		final String SP = ",";
		boolean retVal = false;

		// Assumes the body has at least two tokens; otherwise nextToken throws
		// NoSuchElementException to the caller. The id match is case-insensitive, as in
		// isConfigMessage.
		StringTokenizer st = new StringTokenizer(msgBody, SP);
		// first is message key
		st.nextToken();
		String msgNumericId = st.nextToken();

		if (msgNumericId.equalsIgnoreCase("27872C")) {
			retVal = applyGeneralSettings(msgBody);
		} else if (msgNumericId.equalsIgnoreCase("27873C")) {
			retVal = applyNetworkSettings(msgBody);
		} else if (msgNumericId.equalsIgnoreCase("27874C")) {
			retVal = applyDownloadConfig(msgBody);
		} else {
			Logger.log(logTag,"msgNumericId != 27872C or 27873C, msgNumericId: [" + msgNumericId + "]");
		}
		return retVal;
	}

	/**
	 * Reads two fields after the id: a download flag and a configuration URL. "-1" leaves a value
	 * unchanged, "-2" stores "0" for the flag and an empty string for both URL settings, and
	 * anything else is stored as given. A missing field returns false, and earlier writes are
	 * kept. If download is then enabled, it starts a background download and returns true without
	 * waiting for it.
	 */
	private boolean applyDownloadConfig(String msgBody) {

		boolean retVal = false;
		try {
			final String SPLITTER = ",";
			StringTokenizer st = new StringTokenizer(msgBody, SPLITTER);
			st.nextToken();//messagekey
			st.nextToken();//27874C
			try {
				String OtaDownload = st.nextToken();
				if (!OtaDownload.equals("-1")) {
					if (OtaDownload.equals("-2")) {
						SettingsStore.setAastraDownload(context, "0");
					} else {
						SettingsStore.setAastraDownload(context, OtaDownload);
					}
				}
			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme download: " + e.getMessage());
				return retVal;
			}
			String URL = null;
			try {
				String configUrl = st.nextToken();
				if (!configUrl.equals("-1")) {
					if (configUrl.equals("-2")) {
						SettingsStore.setAastraConfigUrl(context, "");
						SettingsStore.setOtaUrl(context, "");
					} else {
						// The same URL is written to both the configuration URL and the OTA URL
						// settings.
						SettingsStore.setAastraConfigUrl(context, configUrl);
						SettingsStore.setOtaUrl(context, configUrl);
					}
				}
			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme ConfigurationURL: " + e.getMessage());
				return retVal;
			}

			try {
				// The URL is read back from ClientSettings rather than taken from the message, so
				// a "-1" field downloads from the previously stored URL. If reading fails, URL
				// stays null and is still passed on.
				URL = ClientSettings.getAastraConfigUrl();
			} catch (Exception e) {
				AppUtils.logException(logTag, e);
			}

			// The check reads the stored setting, so a "-1" flag falls back to the earlier value.
			if (ClientSettings.isAastraDownloadEnabled())  {
				Logger.debug(logTag,"trigged to download the OTA file...");
				// The dialog is built on SipService's context rather than on the context field.
				Context ctOTA = SipService.getContext();
				FmcAlertDialog fmcAlertDialog = new FmcAlertDialog(ctOTA);
				fmcAlertDialog.setTitle(R.string.menu_ota_download);
				final OtaDownloadHelper otaDownloadHelper = new OtaDownloadHelper(ctOTA, fmcAlertDialog);
				final String url = URL;
				// downloadFromUrl waits for the download's result, so it runs on a thread of its own.
				new Thread(logTag) {
					@Override
					public void run() {
						// Success and failure are both reported through showErrorNotification.
						// Neither affects this method's return value, which is set without waiting
						// for the thread.
						if (otaDownloadHelper.downloadFromUrl(url))
							notifier.showErrorNotification("OTA download succeeded.");
						else
							notifier.showErrorNotification("OTA download failed. Please set the key to disable and enable again.");
					}
				}.start();
			}
			// Reached only when both fields were read. Any other exception before this point falls
			// into the empty catch below, and the method returns false.
			retVal = true;

		} catch (Exception ex) {

		}

		return retVal;

	}


	/**
	 * Entry point for the last SMS captured by SmsIntentReceiver. It reads the body and sender,
	 * records validLicense, strips a leading "//" from the sender and routes to the license
	 * handler or a configuration handler. It returns false for an empty body, an empty sender or
	 * an unrecognised message.
	 */
	public final  boolean processReceivedSms()
	{

		final String SP = ",";
		boolean retVal = false;
		final String msgBody = SmsIntentReceiver.getLastMessageBody();
		// validLicense is set before the sender and body are checked, so it reflects the body
		// alone even when the message is later rejected.
		if (isGeneralConfigMessage(msgBody))
			validLicense = true;
		else
			validLicense = false;
		final String retrievedNumber = SmsIntentReceiver.getSenderAddress();
		Logger.debug(logTag, "message ::::>>>>" + msgBody);
		Logger.debug(logTag, "senderaddress ::::>>>>" + retrievedNumber);
		if ((retrievedNumber != null) && ("".equals(retrievedNumber))) {
			Logger.debug(logTag, "Invalid Sender ID");
		} else if (AppUtils.isEmpty(msgBody)) {
			Logger.debug(logTag, "Invalid Message");
		} else {
			// The digest is checked against this stripped copy, so a sender "//+4912345" is
			// verified as "+4912345".
			String ret = retrievedNumber;
			if (ret.startsWith("//"))
				ret = ret.substring(2);

			Logger.debug(logTag, "Our Trusted SMS Message received");
			if (isLicenseMessage(msgBody)) {
				retVal = handleLicenseSms(msgBody, ret);
			} else if (isConfigMessage(msgBody)) {

				final StringTokenizer st = new StringTokenizer(msgBody, SP);

				// first is message key
				st.nextToken();

				final String msgNumericId = st.nextToken();

				if (msgNumericId.equalsIgnoreCase("27872C")) {
					retVal = applyGeneralSettings(msgBody);
				} else if (msgNumericId.equalsIgnoreCase("27873C")) {
					retVal = applyNetworkSettings(msgBody);
				} else if (msgNumericId.equalsIgnoreCase("27874C")) {
					retVal = applyDownloadConfig(msgBody);
				} else {
					retVal = false;
					Logger.log(logTag,"msgNumericId != 27872C or 27873C, msgNumericId: [" + msgNumericId + "]");

				}

			} else {
				retVal = false;
				Logger.debug(logTag, "Not a licensing or config message");
			}
		}
		return retVal;

	}



	/**
	 * Handle a license message: either reset the license, or activate it when
	 * the digest matches the sender number (also tried with the "+" prefix
	 * toggled and with "00" instead of "+").
	 *
	 * @param msgBody      the message body - parameters separated by commas
	 * @param retrievedNum the sender number
	 * @return true if the license was reset or activated
	 */
	public final boolean handleLicenseSms(String msgBody, String retrievedNum) {

		boolean retVal = false;

		// A reset request is checked first, so a reset body never reaches digest verification.
		if (isLicenseResetMessage(msgBody))
		{
			try {
				LicenseManager.resetLicense();
				retVal = true;
				Logger.debug(logTag,"License reset OK");
			} catch (Exception e) {
				retVal = false;
				Logger.error(logTag,"License reset failed");
				e.printStackTrace();

			}
		}
		else if (verifyLicenseMessage(msgBody, retrievedNum)) {
			Logger.debug(logTag, "A valid License SMS received");
			try {
				// The stored key depends only on the device id, not on the message. The same value
				// goes to SettingsStore and to a file named by appending "ce" to the data
				// directory path.
				String licenseKey = computeLicenseCode();
				SettingsStore.setLicenseKey(context, licenseKey);
				LicenseManager.writeFile(
						new File(AppUtils.getDataDirectory() + "ce"),
						licenseKey);
				retVal = true;
				Logger.debug(logTag,"Acme Client License activated successfully.");
			} catch (Exception e) {
				retVal = false;
				Logger.error(logTag, "Acme Client License activation failed.");
				e.printStackTrace();
			}
		} else {
			// When the digest fails for the sender as given, it is retried with the leading "+"
			// toggled: "+4912345" becomes "4912345" and "4912345" becomes "+4912345".
			boolean verifiedlicense = false;
			if (retrievedNum.startsWith("+"))
				retrievedNum = retrievedNum.substring(1);
			else
				retrievedNum = "+" + retrievedNum;
			verifiedlicense = verifyLicenseMessage(msgBody, retrievedNum);
			if (verifiedlicense) {
				try {
					String licenseKey = computeLicenseCode();
					SettingsStore.setLicenseKey(context, licenseKey);
					LicenseManager.writeFile(
							new File(AppUtils.getDataDirectory() + "ce"),
							licenseKey);
					retVal = true;
					Logger.debug(logTag,"Acme Client License activated successfully.");
				} catch (Exception e) {
					retVal = false;
					Logger.error(logTag, "Acme Client License activation failed.");
					e.printStackTrace();
				}
			} else {
				// The "00" form is tried only when the toggled number starts with "+", which
				// happens when the original had no "+". So "4912345" is tried as "+4912345" and
				// then "004912345", while "+4912345" is retried as "4912345" a second time.
				if (retrievedNum.startsWith("+"))
					retrievedNum = "00" + retrievedNum.substring(1);
				verifiedlicense = verifyLicenseMessage(msgBody, retrievedNum);
				if (verifiedlicense) {
					try {
						String licenseKey = computeLicenseCode();
						// Only this third path writes the key to the additional license-key
						// setting before the usual one.
						SettingsStore.setAastraLicenseKey(context, licenseKey);
						SettingsStore.setLicenseKey(context, licenseKey);
						LicenseManager.writeFile(
								new File(AppUtils.getDataDirectory() + "ce"),
								licenseKey);
						retVal = true;
						Logger.debug(logTag,"Acme Client License activated successfully.");
					} catch (Exception e) {
						retVal = false;
						Logger.error(logTag, "Acme Client License activation failed.");
						e.printStackTrace();
					}
				} else {
					retVal = false;
					Logger.log(logTag,"The SMS is not a Valid License SMS");
				}
			}
		}
		return retVal;
	}

	/**
	 * Apply every value in a general configuration message (27872C).
	 *
	 * @param msgBody       message body to be applied
	 * @return true if settings applied successfully
	 */
	public final boolean applyGeneralSettings(String msgBody) {
		// A local variable, separate from the static configApplied field, which this method never
		// changes.
		boolean configApplied = true;

		try {
			final String SPLITTER = ",";
			// Fields after the optional name and id are read strictly in this order: auto-login,
			// user call number, PIN, PBX dial-in, voicemail, take number, MWI CLIP, MTC number,
			// exchange access code, international access code, extended DTMF, DTMF delay, PBX
			// version, alarm number, hidden settings, hidden features, minimum external length,
			// keypad autolock, dial mode, fast-forward number, reset-to-default, autostart and
			// customized feature. The tokenizer skips empty fields, so an empty field shifts every
			// later value one slot left.
			StringTokenizer st = new StringTokenizer(msgBody, SPLITTER);
			String token = st.nextToken();

			if ("Aastra_MC_Config".equalsIgnoreCase(token))
				token = st.nextToken();
			if ("27872C".equalsIgnoreCase(token))
				token = st.nextToken();
			Logger.log(logTag,"the begin token is:"+token);
			try {
				// Every field follows the same rule: "-1" leaves the setting untouched, "-2"
				// clears it (false for booleans), and anything else is stored. A missing or
				// failing field returns false at once, but settings written by earlier fields stay
				// written.
				if (!token.equals("-1"))
					if (token.equals("-2"))
						SettingsStore.setAastraAutologin(context, false);
					else
						SettingsStore.setAastraAutologin(context, AppUtils.toBoolean(token));
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme auto login: " + e.getMessage());
				return false;
			}


			try {
				token = st.nextToken();
				if (!token.equals("-1")) {
					if (token.equals("-2")) {
						SettingsStore.setAastraUserCallNumber(context, "");
						SettingsStore.setAastraUserCallNumber(context,"");
					}
					else {
						SettingsStore.setAastraUserCallNumber(context, token);
						SettingsStore.setAastraUserCallNumber(context,token);
					}
				}
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme user call number: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2")) {
						SettingsStore.setAastraPin(context,"");
						SettingsStore.setAastraPin(context,"");
					}
				else {
						SettingsStore.setAastraPin(context,tmpToken);
						SettingsStore.setAastraPin(context,tmpToken);
					}
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme pin: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2")) {
						SettingsStore.setAastraPbxDialInNumber(context, "");
						SettingsStore.setCallThroughNumber(context, "");
					} else {
						SettingsStore.setAastraPbxDialInNumber(context, tmpToken);
						SettingsStore.setCallThroughNumber(context, tmpToken);
					}
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme pbx dialin # (MOC): " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2")) {
						SettingsStore.setAastraVoicemailNumber(context, "");
						SettingsStore.setVoiceMailNumber(context, "");
					} else {
						SettingsStore.setAastraVoicemailNumber(context, tmpToken);
						SettingsStore.setVoiceMailNumber(context, tmpToken);
					}
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme voicemail number: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setTakeNumber(context, "");
					else
						SettingsStore.setTakeNumber(context, tmpToken);
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme takenumber: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraMwiClip(context, "");
					else
						SettingsStore.setAastraMwiClip(context, tmpToken);
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme mwi CLIP: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setMtcNumber(context, "");
					else
						SettingsStore.setMtcNumber(context, tmpToken);
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting mtc number: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraPbxExchangeAccessCode(context, "");
					else
						SettingsStore.setAastraPbxExchangeAccessCode(context, tmpToken);
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme pbxExchangeAccessBusCode: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraPbxInternationalAccessCode(context, "");
					else
						SettingsStore.setAastraPbxInternationalAccessCode(context, tmpToken);
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme pbxIntlAccessCode: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraExtendedDtmf(context, "");
					else
						SettingsStore.setAastraExtendedDtmf(context, tmpToken);
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme extendedDtmf: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraDtmfDelay(context, "");
					else
						SettingsStore.setAastraDtmfDelay(context, tmpToken);
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme dtmfDelay: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraPbxVersion(context, "");
					else
						SettingsStore.setAastraPbxVersion(context, tmpToken);
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme pbx version: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setAlarmNumber(context, "");
					else
						SettingsStore.setAlarmNumber(context, tmpToken);
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme alarmNumber: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1")) {
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraHideSettings(context,    "");
					else {
						SettingsStore.setAastraHideSettings(context, tmpToken);
						Logger.log(logTag,"Hide Settings: " + tmpToken);
					}
				}
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme hideSettings: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraHideFeature(context,    "");
					else
						SettingsStore.setAastraHideFeature(context, tmpToken);
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme hideFeatures: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraMinimumExternalLength(context, "");
					else
						SettingsStore.setAastraMinimumExternalLength(context, tmpToken);
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme minExternalNumLength: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraKeypadAutolockPeriod(context, "");
					else
						SettingsStore.setAastraKeypadAutolockPeriod(context, tmpToken);
			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme keyboardAutoLockInterval: " + e.getMessage());
				return false;
			}

			try {
				String dialMode = st.nextToken();
				// For dial mode, "-1" does not mean unchanged. It sets the dial mode to the
				// inverse of getAastraDialMode: 1 when that is 0, else 0. Values 0 and 1 are
				// stored and mapped inversely, 0 to mode 1 and 1 to mode 0. Any other number is
				// stored but leaves the mode as is, and a non-number fails parseInt and returns
				// false.
				if (dialMode.equals("-1")) {
					if (ClientSettings.getAastraDialMode() == 0)
						SettingsStore.setDialMode(context, 1);
					else
						SettingsStore.setDialMode(context, 0);
				} else if (dialMode.equals("-2")) {
					SettingsStore.setAastraDialMode(context, 0);
					SettingsStore.setDialMode(context, 1);
				} else {
					int dialModeInt = Integer.parseInt(dialMode);
					SettingsStore.setAastraDialMode(context, dialModeInt);
					if (dialModeInt == 0)
						SettingsStore.setDialMode(context, 1);
					else if (dialModeInt == 1)
						SettingsStore.setDialMode(context, 0);
				}

			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme dialMode: " + e.getMessage());
				return false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraFastForwardNumber(context, "");
					else
						SettingsStore.setAastraFastForwardNumber(context, tmpToken);
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme fastForwardNumber: " + e.getMessage());
				return false;
			}
			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraAdditionalConfigToDefault(context, "");
					else {
						// Any value other than "-1" or "-2" here also resets these defaults: LCR,
						// calling number, callback server, LCR server, operator dialing, LCR
						// interval "0" and travel SIM. A later network message can set them again.
						SettingsStore.setAastraAdditionalConfigToDefault(context, tmpToken);
					    SettingsStore.setLcrEnabled(context,false);
						SettingsStore.setCallingNumber(context,"");
						SettingsStore.setAastraCallbackServerHost(context,"");
						SettingsStore.setAastraCallbackServerPort(context,"");
						SettingsStore.setLcrServerHost(context,"");
						SettingsStore.setLcrServerPort(context,"");
						SettingsStore.setOperatorSupportDialing(context,false);
						SettingsStore.setLcrDownloadInterval(context,"0");
						SettingsStore.setAastraTravelSim(context,false);
					}
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme setAdditionalConfigtoDefault: " + e.getMessage());
				return false;
			}

			try {
				String autostart = st.nextToken();
				Logger.log(logTag,"received AutoStart Value is --- " + autostart);
				// A non-sentinel value writes both autostart settings, while "-2" clears only the
				// second one.
				if (!autostart.equals("-1"))
					if (autostart.equals("-2"))
						SettingsStore.setAastraAutostart(context, false);
					else {
						boolean s = AppUtils.toBoolean(autostart);
						SettingsStore.setAutostart(context, s);
						SettingsStore.setAastraAutostart(context, s);
					}
			} catch (Exception e) {
				Logger.log(logTag,"Exception setting acme autostart: " + e.getMessage());
				return false;
			}

			try {

				// This last field is trimmed, which drops whitespace or a newline at the end of
				// the body.
				String tmpToken = st.nextToken().trim();
				if (!tmpToken.equals("-1"))
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraCustomizedFeature(context, false);
					else
						SettingsStore.setAastraCustomizedFeature(context, AppUtils.toBoolean(tmpToken));
			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme customizedFeature: " + e.getMessage());
				return false;
			}

			// The download depends on the stored flag, so it is also requested when this field was
			// "-1" and the flag was already set. It is requested only after every field has been
			// applied.
			if (ClientSettings.isAastraCustomizedFeature()) {
				Logger.debug(logTag,"trying to download the FeatureFile file...");
				FeatureManager.downloadFeaturesInBackground(context, context != null);
			}

		}
		catch (Exception e) {
			// Only errors outside the per-field blocks land here, for example a body with no token
			// at all.
			Logger.log(logTag," processing configuration 27872C message.  Error: " + e.getMessage());
			Logger.logException(e);
			configApplied = false;
		}

		return configApplied;
	}


	/**
	* Apply every value in a network settings global configuration message.
	* @param msgBody message to process
	* @return true if the message was applied successfully
	* */
	public final boolean applyNetworkSettings(String msgBody) {
		// Reads these fields after the optional name and id, in order: LCR enabled, calling
		// number, callback server host and port, LCR server host and port, operator dialing, ECN
		// number, LCR download interval and travel SIM. Unlike applyGeneralSettings, a failed
		// field only sets configApplied to false and reading continues. Past the end of a short
		// message each nextToken throws, so failure is recorded but every field it did hold is
		// kept.
		configApplied = true;
		try {
			final String SPLITTER = ",";
			StringTokenizer st = new StringTokenizer(msgBody, SPLITTER);
			String token = st.nextToken();
			if ("Aastra_MC_Config".equalsIgnoreCase(token))
				token = st.nextToken();
			if ("27873C".equalsIgnoreCase(token))
				token = st.nextToken();
			Logger.log(logTag,"the begin token is:"+token);
			try {
				if (!token.equals("-1")) {
					if (token.equals("-2"))
						SettingsStore.setLcrEnabled(context, false);
					else {
						SettingsStore.setLcrEnabled(context, AppUtils.toBoolean(token));
					}
				}
			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme lcr: " + e.getMessage());
				configApplied = false;
			}
			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1")) {
					if (tmpToken.equals("-2"))
						SettingsStore.setCallingNumber(context, "");
					else
						SettingsStore.setCallingNumber(context, tmpToken);
				}
			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme callingNum: " + e.getMessage());
				configApplied = false;
			}
			try {
				String tmpToken = st.nextToken();
				Logger.debug(logTag,":::::CBServerHost:::::"+tmpToken);
				if (!tmpToken.equals("-1")) {
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraCallbackServerHost(context, "");
					else
						SettingsStore.setAastraCallbackServerHost(context, tmpToken);
				}
			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme CBServerHost: " + e.getMessage());
				configApplied = false;
			}
			try {
				String tmpToken = st.nextToken();
				Logger.debug(logTag,":::::CBServerPort:::::"+tmpToken);
				if (!tmpToken.equals("-1")) {
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraCallbackServerPort(context, "");
					else
						SettingsStore.setAastraCallbackServerPort(context, tmpToken);
				}
			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme CBServerPort: " + e.getMessage());
				configApplied = false;
			}


			try {
				String tmpToken = st.nextToken();
				Logger.debug(logTag,":::::LCRServerHost:::::"+tmpToken);
				if (!tmpToken.equals("-1")) {
					if (tmpToken.equals("-2"))
						SettingsStore.setLcrServerHost(context, "");
					else
						SettingsStore.setLcrServerHost(context, tmpToken);
				}
			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme LCRServerHost: " + e.getMessage());
				configApplied = false;
			}

			try {
				String tmpToken = st.nextToken();
				Logger.debug(logTag,":::::LCRServerPort:::::"+tmpToken);
				if (!tmpToken.equals("-1")) {
					if (tmpToken.equals("-2"))
						SettingsStore.setLcrServerPort(context, "");
					else
						SettingsStore.setLcrServerPort(context, tmpToken);
				}
			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme LCRServerPort: " + e.getMessage());
				configApplied = false;
			}



			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1")) {
					if (tmpToken.equals("-2"))
						SettingsStore.setOperatorSupportDialing(context, false);
					else
						SettingsStore.setOperatorSupportDialing(context, AppUtils.toBoolean(tmpToken));
				}
			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme OperatorSuppDialing: " + e.getMessage());
				configApplied = false;
			}
			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1")) {
					if (tmpToken.equals("-2"))
						SettingsStore.setAastraEcnNumber(context, "");
					else
						SettingsStore.setAastraEcnNumber(context, tmpToken);
				}
			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme ECN: " + e.getMessage());
				configApplied = false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1")) {
					// "-2" stores an empty interval here, while the reset-to-default field of a
					// general message stores "0".
					if (tmpToken.equals("-2"))
						SettingsStore.setLcrDownloadInterval(context, "");
					else
						SettingsStore.setLcrDownloadInterval(context, tmpToken);
				}
			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme lcrdownloadinterval: " + e.getMessage());
				configApplied = false;
			}

			try {
				String tmpToken = st.nextToken();
				if (!tmpToken.equals("-1")) {
					// The travel SIM value also sets MCClient.dialogShown: false for "-2" or a
					// false value, true for a true value.
					if (tmpToken.equals("-2")) {
						SettingsStore.setAastraTravelSim(context, false);
						MCClient.dialogShown=false;
					}
					else {
						SettingsStore.setAastraTravelSim(context, AppUtils.toBoolean(tmpToken));
						if(AppUtils.toBoolean(tmpToken))
						{
							MCClient.dialogShown=true;
						}
						else
						{
							MCClient.dialogShown=false;
						}

					}
				}

			} catch (Exception e) {
				Logger.log(logTag,"Exception reading acme travel sim: " + e.getMessage());
				configApplied = false;
			}

			// The LCR download runs whenever the stored flag is on, including after a "-1" field,
			// and even when an earlier field failed.
			if (ClientSettings.isLcrEnabledChecked()) {
				Logger.debug(logTag,"trying to download the lcr file...");
				try{
					LcrTable.downloadLcrAsync(context, context != null);

				}catch(Exception e) {
					AppUtils.logException(logTag, e);
				}
			}


		} catch (RuntimeException e) {
			// A RuntimeException outside the per-field blocks marks the message as failed. A
			// checked Exception below is only logged and leaves configApplied as it was.
			Logger.log(logTag," processing configuration 27873C message.  Error: " + e.getMessage());
			AppUtils.logException(logTag,e);
			configApplied = false;
		} catch (Exception e) {
			AppUtils.logException(logTag, e);
		}

		return configApplied;
	}








}
