/*
 * Reads and writes the client's settings as Android SharedPreferences, split over named preference
 * files such as MainSettings, SipSettings, MiscSettings and AastraSettings, each kept as an XML
 * file in the app's shared_prefs directory. Nearly every setter ends in putString or putBoolean,
 * which open the named file in private mode, commit synchronously and do nothing when the context
 * is null. The getters read the same files and return a default, an empty string, 0 or false when
 * a value is missing or the read throws. load seeds each file from a raw XML resource without
 * overwriting stored keys. backupConfigFiles copies the files to "_bak" siblings,
 * restoreConfigFiles copies them back and re-applies the registrar from ClientSettings, and
 * factoryReset clears them. Setters that take no context write through SipService.getContext()
 * instead.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.aastracrypt.AastraCrypt;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds no instance state; every member is static, so the class serves only as a set of helpers
 * over the preference files.
 */
public final class SettingsStore {
  public static final String TAG = "ConfigUtil";
  /**
   * Each name is also the base name of an XML file in shared_prefs, so Android opens a different,
   * empty file if the text of a name changes.
   */
  public static final String MAIN_SETTINGS = "MainSettings";
  public static final String SIP_SETTINGS = "SipSettings";
  public static final String FMC_NUMBER_SETTINGS = "FMCNumberSettings";
  public static final String NETWORK_SETTINGS = "NetworkSettings";
  public static final String MISC_SETTINGS = "MiscSettings";
  public static final String LCR_SETTINGS = "LcrSettings";
  public static final String HANDOVER_SETTINGS = "HandoverSettings";
  public static final String LICENSING_SETTINGS = "LicensingSettings";
  public static final String IM_SETTINGS = "IMSettings";
  /**
   * Not in BACKUP_FILES, so backups never hold it; restoreConfigFiles deletes this file and its
   * backup rather than restoring them.
   */
  public static final String AASTRA_SETTINGS = "AastraSettings";
  public static final String EXTRA_SETTINGS = "ExtraSettings";
  public static final String CONFIG_UPDATE_SETTING = "ConfigUpdateSetting";
  public static final String FORWARDING_STATUS_SETTINGS = "ForwardingStatusSettings";
  public static final String DND_STATUS_SETTINGS = "DNDStatusSettings";
  public static final String CONTACTS_SETTINGS = "ContactsSettings";
  /**
   * The 14 files that backup and restore walk, in order; load walks the same list and appends
   * AastraSettings, and factoryReset clears a separate, hand-written list.
   */
  private static final String[] BACKUP_FILES = new String[] {"MainSettings", "SipSettings", "FMCNumberSettings", "NetworkSettings", "MiscSettings", "LcrSettings", "HandoverSettings", "LicensingSettings", "ExtraSettings", "ForwardingStatusSettings", "DNDStatusSettings", "ConfigUpdateSetting", "ContactsSettings", "IMSettings"};
  /**
   * The suffix goes after the extension, so the backup of MainSettings is MainSettings.xml_bak;
   * the methods below write the same literal directly.
   */
  private static final String BACKUP_SUFFIX = "_bak";

  // The SIP password is stored encrypted.
  public static void setSipPassword(Context context, String value) {
    // The value is encrypted with AastraCrypt.KEY before it is stored, so anything that reads the
    // "password" key gets ciphertext and must decrypt it with the same key.
    putString(context, "SipSettings", "password", AastraCrypt.encrypt(value, AastraCrypt.KEY));
  }

  // Only TCP, UDP and TLS are accepted.
  public static void setProtocol(Context context, String value) {
    // The match ignores case, but the value is stored as given, so "tls" stays lowercase; any
    // other value, null included, is dropped without a log entry and leaves the old protocol in
    // place.
    if ("TCP".equalsIgnoreCase(value) || "UDP".equalsIgnoreCase(value) || "TLS".equalsIgnoreCase(value))
      putString(context, "SipSettings", "protocols", value);
  }

  public static void setOtaUrl(Context context, String value) {
    putString(context, "MiscSettings", "ota_url", value);
  }

  public static void setAastraUserCallNumber(Context context, String value) {
    // Like the other Aastra setters, this stores plain text in AastraSettings, which load seeds
    // from default_aastra_settings and which restoreConfigFiles deletes.
    putString(context, "AastraSettings", "aastra_settings_usercallnumber_settings", value);
  }

  public static void setAastraPin(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_pin_settings", value);
  }

  public static void setAastraPbxDialInNumber(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_pbxdialinginnumber_settings", value);
  }

  public static void setAastraVoicemailNumber(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_voicemailnumber_settings", value);
  }

  public static void setAastraTakeNumber(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_takenumber_settings", value);
  }

  public static void setAastraMwiClip(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_mwiclip_settings", value);
  }

  public static void setAastraMtcNumber(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_mtcnumber_settings", value);
  }

  public static void setAastraPbxExchangeAccessCode(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_pbxexchangeaccessbuisneddcode_settings", value);
  }

  public static void setAastraPbxInternationalAccessCode(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_pbxinternationalaccesscode_settings", value);
  }

  public static void setAastraExtendedDtmf(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_extendeddtmf_settings", value);
  }

  public static void setAastraDtmfDelay(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_dtmfdelay_settings", value);
  }

  public static void setAastraPbxVersion(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_pbxversion_settings", value);
  }

  public static void setAastraAlarmNumber(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_alarmnumber_settings", value);
  }

  public static void setAastraHideSettings(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_hidesettings_settings", value);
  }

  public static void setAastraHideFeature(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_hidefeature_settings", value);
  }

  public static void setAastraMinimumExternalLength(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_minimumexternallength_settings", value);
  }

  public static void setAastraKeypadAutolockPeriod(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_keypad_autolock_period_settings", value);
  }

  public static void setAastraFastForwardNumber(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_fastforwardnumber_settings", value);
  }

  public static void setAastraAdditionalConfigToDefault(Context context, String value) {
    putString(context, "AastraSettings", "aastra_set_additional_config_to_default", value);
  }

  public static void setCallingNumber(Context context, String value) {
    AppUtils.trace();
    putString(context, "MiscSettings", "calling_number", value);
  }

  public static void setAastraCallbackServerHost(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_mcconfig_cbserverhost_settings", value);
  }

  public static void setAastraCallbackServerPort(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_mcconfig_cbserverport_settings", value);
  }

  public static void setAastraLcrServerHost(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_mcconfig_lcrserverhost_settings", value);
  }

  /**
   * Ints are stored as strings, so this reads the string, using the default's text as fallback,
   * and parses it. For example, with default 5 and no key, "5" is parsed to 5; a stored "12a"
   * fails the parse, is logged, and gives 5. A null context or a boolean stored under the key also
   * throws, and that exception is caught the same way.
   */
  public static int getIntValue(Context context, String fileName, String key, int defaultValue) {
    int result;
    try {
      // Mode 0 is Context.MODE_PRIVATE, the same mode every other read and write here uses on the
      // same file name.
      String storedValue = context.getSharedPreferences(fileName, 0).getString(key, String.valueOf(defaultValue));
      // A value that AppUtils.isEmpty reports as empty returns the default directly, so the parse
      // never sees it.
      if (AppUtils.isEmpty(storedValue))
        return defaultValue;
      result = Integer.parseInt(storedValue);
    } catch (Exception e) {
      AppUtils.logException("getValue", e);
      result = defaultValue;
    }
    return result;
  }

  /**
   * The index must lie within the array; an index out of range throws
   * ArrayIndexOutOfBoundsException to the caller. A null context returns null.
   */
  public static String getArrayString(Context context, int index, int arrayId) {
    if (context != null)
      return context.getResources().getStringArray(arrayId)[index];
    return null;
  }

  /**
   * A missing key and a stored empty string both give "". Any failure, such as a null context or a
   * boolean stored under the key, is logged and also gives "".
   */
  public static String getValue(Context context, String fileName, String key) {
    try {
      String storedValue = context.getSharedPreferences(fileName, 0).getString(key, "");
      return storedValue;
    } catch (Exception e) {
      AppUtils.logException("ConfigUtil", "Exception in getValue():", e);
      return "";
    }
  }

  /**
   * The default is returned both for a missing key and on failure, so a caller that passes null
   * can get null back.
   */
  public static String getValue(Context context, String fileName, String key, String defaultValue) {
    try {
      String storedValue = context.getSharedPreferences(fileName, 0).getString(key, defaultValue);
      return storedValue;
    } catch (Exception e) {
      AppUtils.logException("ConfigUtil", "Exception in getValue():", e);
      return defaultValue;
    }
  }

  /**
   * Clears the contents of 14 files, leaving the files in place. ConfigUpdateSetting is not in the
   * list, so it keeps its values. clearPreferences has no null check, so a null context throws
   * before any later file or the final shared file is cleared. Because the cleared files hold no
   * keys, the next load call writes every default again.
   */
  public static void factoryReset(Context context) {
    clearPreferences(context, "MainSettings");
    clearPreferences(context, "SipSettings");
    clearPreferences(context, "FMCNumberSettings");
    clearPreferences(context, "NetworkSettings");
    clearPreferences(context, "MiscSettings");
    clearPreferences(context, "LcrSettings");
    clearPreferences(context, "HandoverSettings");
    clearPreferences(context, "LicensingSettings");
    clearPreferences(context, "ExtraSettings");
    clearPreferences(context, "ForwardingStatusSettings");
    clearPreferences(context, "DNDStatusSettings");
    clearPreferences(context, "AastraSettings");
    clearPreferences(context, "ContactsSettings");
    clearPreferences(context, "IMSettings");
    try {
      // The last step uses AppUtils.getContext() rather than the passed context. Its failures are
      // logged and swallowed, so the method returns normally once the 14 files are cleared.
      SharedPreferences.Editor editor = AppUtils.getContext().getSharedPreferences("SharedPrefsMcClient", 0).edit();
      editor.clear();
      editor.commit();
      return;
    } catch (Exception e) {
      AppUtils.logException("ConfigUtil", "Exception occurred during resetMiscSharedPreferences(): ", e);
    }
  }

  /**
   * The int is stored as decimal text, so it must be read with getIntValue;
   * SharedPreferences.getInt on this key would throw ClassCastException.
   */
  public static void setDialMode(Context context, int value) {
    putString(context, "MainSettings", "settings_dial_mode", String.valueOf(value));
  }

  public static void setInstallTime(Context context, long value) {
    // The long is stored as decimal text. getIntValue would fail to parse a value beyond int range
    // and return its default, so readers must parse it as a long.
    putString(context, "LicensingSettings", "install", String.valueOf(value));
  }

  public static void setHttpsPort(Context context, String value) {
    putString(context, "MiscSettings", "https_port", value);
  }

  /**
   * Stores the entry's text, not its index, which is the reverse of what
   * getNumericListValueFromArray expects. A null context does nothing, and an index out of range
   * throws before the editor is opened.
   */
  private static void putArrayValue(Context context, String fileName, String key, int arrayId, int index) {
    if (context != null) {
      String[] entries = context.getResources().getStringArray(arrayId);
      SharedPreferences.Editor editor = context.getSharedPreferences(fileName, 0).edit();
      editor.putString(key, entries[index]);
      editor.commit();
    }
  }

  public static void setAutostart(Context context, boolean enabled) {
    // Stored with putBoolean, so it must be read through getBooleanValue; getValue on this key
    // would hit a ClassCastException and return "".
    putBoolean(context, "MiscSettings", "settings_autostart", enabled);
  }

  public static void setPresenceSimpleName(String value) {
    // Writes through SipService's context; when that is null, putString skips the write and the
    // value is lost without an error.
    putString(SipService.getContext(), "IMSettings", "settings_presence_simple_name", value);
  }

  public static void setImEnabled(boolean enabled) {
    putBoolean(SipService.getContext(), "IMSettings", "settings_im", enabled);
  }

  // Copies every settings file to its backup; true only if all copies succeeded.
  public static boolean backupConfigFiles() {
    AppUtils.trace();
    // The flag only moves from true to false, and the loop never stops early, so every file is
    // still copied after a failure. If the third copy fails, the other 13 still run and the method
    // returns false.
    boolean success = true;
    String[] fileNames = BACKUP_FILES;
    int count = fileNames.length;
    int index = 0;
    while (index < count) {
      String fileName = fileNames[index];
      Logger.debug("ConfigUtil", "backupConfigFile(): filename = " + fileName);
      // Copies, for example, the path of MainSettings.xml to that of MainSettings.xml_bak, both
      // resolved by AppUtils.getSharedPrefsPath.
      boolean copied = AppUtils.copyFile(AppUtils.getSharedPrefsPath(fileName + ".xml"), AppUtils.getSharedPrefsPath(new StringBuilder(String.valueOf(fileName + ".xml")).append("_bak").toString()));
      if ((!success) || (!copied)) {
        success = false;
      }
      index++;
    }
    return success;
  }

  /**
   * A null context returns the default without opening anything. A string stored under the key
   * makes getBoolean throw ClassCastException, which is logged and also yields the default.
   */
  public static boolean getBooleanValue(Context context, String fileName, String key, boolean defaultValue) {
    boolean result = defaultValue;
    if (context != null) {
      try {
        result = context.getSharedPreferences(fileName, 0).getBoolean(key, defaultValue);
      } catch (Exception e) {
        AppUtils.logException("getValue", e);
      }
    }
    return result;
  }

  public static void setAastraLcrServerPort(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_mcconfig_lcrserverport_settings", value);
  }

  public static void setAastraLcrDownloadInterval(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_mcconfig_lcr_download_interval_settings", value);
  }

  public static void setAastraEcnNumber(Context context, String value) {
    putString(context, "AastraSettings", "aastra_settings_mcconfig_ecn_number_settings", value);
  }

  public static void setAastraDownload(Context context, String value) {
    putString(context, "AastraSettings", "aastra_download", value);
  }

  public static void setAastraConfigUrl(Context context, String value) {
    putString(context, "AastraSettings", "aastra_config_url", value);
  }

  public static void setAastraLicenseKey(Context context, String value) {
    putString(context, "AastraSettings", "aastra_license_key", value);
  }

  public static void setLastOtaDownload(Context context, String value) {
    AppUtils.trace();
    putString(context, "ExtraSettings", "last_ota_download", value);
  }

  public static void setLastOtaDownloadPhoneNumber(Context context, String value) {
    AppUtils.trace();
    putString(context, "ExtraSettings", "last_ota_download_phonenr", value);
  }

  public static void setVoipCodec(Context context, String value) {
    putString(context, "SipSettings", "pref_voip_codec", value);
  }

  public static void setMicVolume(Context context, String value) {
    putString(context, "SipSettings", "mic_volume", value);
  }

  public static void setPeakThreshold(Context context, String value) {
    putString(context, "SipSettings", "peak_threshold", value);
  }

  public static void setLastImStatus(Context context, String value) {
    putString(context, "IMSettings", "last_im_status", value);
  }

  public static void setBlustarWebUrl(Context context, String value) {
    putString(context, "MiscSettings", "blustar_web_url", value);
  }

  /**
   * Unlike putString, this has no null check; a null context throws NullPointerException to the
   * caller, which factoryReset does not catch.
   */
  private static void clearPreferences(Context context, String fileName) {
    Logger.info("ConfigUtil", "factoryReset : " + fileName);
    SharedPreferences.Editor editor = context.getSharedPreferences(fileName, 0).edit();
    editor.clear();
    editor.commit();
  }

  private static void setExceptionNumbers(Context context, String value) {
    putString(context, "FMCNumberSettings", "exception_numbers", value);
  }

  private static void setMaxIdxSpread(Context context, String value) {
    putString(context, "SipSettings", "max_idx_spread", value);
  }

  private static void setMaxLoops(Context context, String value) {
    putString(context, "SipSettings", "max_loops", value);
  }

  // Resolves a stored index to its entry in the given string array; falls back to the stored value itself.
  private static String getNumericListValueFromArray(Context context, String fileName, String key, int arrayId) {
    // The stored text is read before it is parsed, so it survives a failed parse. With entries
    // {"a","b","c"}, a stored "2" gives "c", a stored "x" gives "x" through the
    // NumberFormatException branch, a stored "7" gives "7" through the general catch, and a stored
    // "" gives "". If getStringArray itself throws, null is returned.
    String value = null;
    try {
      String[] entries = context.getResources().getStringArray(arrayId);
      value = context.getSharedPreferences(fileName, 0).getString(key, "");
      if (!AppUtils.isEmpty(value))
        value = entries[Integer.parseInt(value)];
    } catch (NumberFormatException e) {
      AppUtils.logException("ConfigUtil", "Exception while trying to resolve preference to a numeric value, returning preference value itself instead", e);
    } catch (Exception e) {
      AppUtils.logException("ConfigUtil", "Exception in getNumericListValueFromArray:", e);
    }
    return value;
  }

  public static void clearServerRecommendHandover(Context context) {
    // Stores false rather than removing the key, so readers with a default of true still get
    // false.
    putBoolean(context, "HandoverSettings", "server_recommend_handover", false);
  }

  public static void setNetworkMode(Context context, int value) {
    putString(context, "MainSettings", "settings_network_mode", String.valueOf(value));
  }

  public static void setAnonymousCallPrefix(Context context, String value) {
    putString(context, "MiscSettings", "anonymous_call_prefix", value);
  }

  /**
   * The commit is synchronous and its result is ignored. A null context skips the write. On
   * Android, a null value passed to putString removes the key, so setting a string to null deletes
   * it.
   */
  public static void putString(Context context, String fileName, String key, String value) {
    if (context != null) {
      SharedPreferences.Editor editor = context.getSharedPreferences(fileName, 0).edit();
      editor.putString(key, value);
      editor.commit();
    }
  }

  /**
   * Same steps as putString, for booleans; a null context skips the write.
   */
  public static void putBoolean(Context context, String fileName, String key, boolean value) {
    if (context != null) {
      SharedPreferences.Editor editor = context.getSharedPreferences(fileName, 0).edit();
      editor.putBoolean(key, value);
      editor.commit();
    }
  }

  public static void setAudioSeparation(Context context, boolean enabled) {
    putBoolean(context, "MiscSettings", "audio_separation", enabled);
  }

  public static void setImHost(String value) {
    putString(SipService.getContext(), "IMSettings", "im_host", value);
  }

  public static void setPresenceNoIm(boolean enabled) {
    putBoolean(SipService.getContext(), "IMSettings", "settings_presence_no_im", enabled);
  }

  // Drops the Aastra settings, restores every settings file from its backup and re-applies the default registrar and port.
  public static boolean restoreConfigFiles() {
    // The first steps are the same as deleteConfigFile("AastraSettings"): the Aastra file and its
    // backup are removed before the others are restored.
    AppUtils.trace();
    Logger.info("ConfigUtil", "delete: " + "AastraSettings");
    String xmlName = "AastraSettings" + ".xml";
    File file = new File(AppUtils.getSharedPrefsPath(xmlName));
    File backupFile = new File(AppUtils.getSharedPrefsPath(xmlName + "_bak"));
    if (file.exists())
      file.delete();
    if (backupFile.exists())
      backupFile.delete();
    if (SipService.getContext() != null)
      SipService.getContext().getSharedPreferences("AastraSettings", Context.MODE_MULTI_PROCESS);
    // Sticky like in backupConfigFiles: each file is restored even after one fails, and the method
    // returns false if any replace failed.
    boolean success = true;
    String[] fileNames = BACKUP_FILES;
    int count = fileNames.length;
    int index = 0;
    while (index < count) {
      String fileName = fileNames[index];
      Logger.debug("ConfigUtil", "restoreFile(): " + fileName);
      String fileXmlName = fileName + ".xml";
      // Replaces, for example, SipSettings.xml with SipSettings.xml_bak.
      boolean restored = AppUtils.replaceFile(AppUtils.getSharedPrefsPath(fileXmlName + "_bak"), AppUtils.getSharedPrefsPath(fileXmlName));
      // Reloads the restored file, so later reads and writes start from its values.
      if (SipService.getContext() != null)
        SipService.getContext().getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS);
      if ((!success) || (!restored)) {
        success = false;
      }
      index++;
    }
    // After the restore, the registrar host from ClientSettings overrides whatever the restored
    // SipSettings held. The port is written only when the host is also non-empty, and when
    // SipService's context is null neither write happens.
    String registrar = ClientSettings.getRegistrarHost();
    String port = ClientSettings.getRegistrarPort();
    if (!AppUtils.isEmpty(registrar)) {
      setRegistrar(SipService.getContext(), ClientSettings.getRegistrarHost());
      if (!AppUtils.isEmpty(port)) {
        setSipPort(SipService.getContext(), port);
        getValue(SipService.getContext(), "SipSettings", "port");
        setSipPort(SipService.getContext(), port);
      }
    }
    // Reflects only the file restores; the registrar step cannot change the result.
    return success;
  }

  public static boolean getBooleanValue(Context context, String fileName, String key) {
    // A missing key, a null context or a read failure all give false.
    return getBooleanValue(context, fileName, key, false);
  }

  /**
   * Returns 0 for a missing key, an empty value and any failure, so a stored 0 cannot be told
   * apart from a missing one.
   */
  private static int getIntValue(Context context, String fileName, String key) {
    try {
      String storedValue = context.getSharedPreferences(fileName, 0).getString(key, "0");
      if (!AppUtils.isEmpty(storedValue))
        return Integer.parseInt(storedValue);
    } catch (Exception e) {
      AppUtils.logException("getValue", e);
    }
    return 0;
  }

  public static String getLastOtaDownload(Context context) {
    // Returns "" when no download was recorded.
    AppUtils.trace();
    return getValue(context, "ExtraSettings", "last_ota_download");
  }

  /**
   * Writes ClientSettings' registrar host into SipSettings and, only when the host is non-empty,
   * also the port. An empty host leaves both stored values as they were. These are the same steps
   * restoreConfigFiles runs at its end.
   */
  private static void applyDefaultSipServer() {
    String registrar = ClientSettings.getRegistrarHost();
    String port = ClientSettings.getRegistrarPort();
    if (!AppUtils.isEmpty(registrar)) {
      setRegistrar(SipService.getContext(), ClientSettings.getRegistrarHost());
      if (!AppUtils.isEmpty(port)) {
        setSipPort(SipService.getContext(), port);
        getValue(SipService.getContext(), "SipSettings", "port");
        setSipPort(SipService.getContext(), port);
      }
    }
  }

  public static void setCellularSettings(Context context, int value) {
    // Stored as decimal text, like the other int setters, so it must be read with getIntValue.
    putString(context, "NetworkSettings", "settings_cellular_settings", String.valueOf(value));
  }

  public static void setPlusReplacement(Context context, String value) {
    putString(context, "MiscSettings", "plus_replacement", value);
  }

  public static void setCallReverseEnabled(Context context, boolean enabled) {
    putBoolean(context, "MiscSettings", "call_reverse_enabled", enabled);
  }

  public static void setSim(String value) {
    AppUtils.trace();
    // Uses SipService's context, so nothing is stored while that context is null.
    putString(SipService.getContext(), "ExtraSettings", "sim", value);
  }

  public static void setPresenceUsesBss(boolean enabled) {
    putBoolean(SipService.getContext(), "IMSettings", "settings_presence_uses_bss", enabled);
  }

  public static String getLastOtaDownloadPhoneNumber(Context context) {
    AppUtils.trace();
    // "N/A" is returned both when no number was recorded and when the read fails.
    return getValue(context, "ExtraSettings", "last_ota_download_phonenr", "N/A");
  }

  /**
   * Clears the shared file through the application context from AppUtils; factoryReset runs the
   * same steps at its end.
   */
  private static void resetMiscSharedPreferences() {
    try {
      SharedPreferences.Editor editor = AppUtils.getContext().getSharedPreferences("SharedPrefsMcClient", 0).edit();
      editor.clear();
      editor.commit();
      return;
    } catch (Exception e) {
      AppUtils.logException("ConfigUtil", "Exception occurred during resetMiscSharedPreferences(): ", e);
    }
  }

  public static void setLogLevel(Context context, int value) {
    // Stored as decimal text; read it back with getIntValue.
    putString(context, "MiscSettings", "settings_log_level", String.valueOf(value));
  }

  public static void setMaxNumberLength(Context context, String value) {
    putString(context, "MiscSettings", "max_number_length", value);
  }

  public static void setCustomizedFeatureFile(Context context, boolean enabled) {
    AppUtils.trace();
    putBoolean(context, "MiscSettings", "customized_feature_file", enabled);
  }

  /**
   * File.delete results are ignored. Deleting the XML does not empty a SharedPreferences object
   * Android has already loaded in this process; restoreConfigFiles reopens the file with
   * MODE_MULTI_PROCESS after the same steps.
   */
  private static void deleteConfigFile(String fileName) {
    Logger.info("ConfigUtil", "delete: " + fileName);
    String xmlName = fileName + ".xml";
    File file = new File(AppUtils.getSharedPrefsPath(xmlName));
    File backupFile = new File(AppUtils.getSharedPrefsPath(xmlName + "_bak"));
    if (file.exists())
      file.delete();
    if (backupFile.exists())
      backupFile.delete();
  }

  public static void setSimSwitchActive(boolean enabled) {
    putBoolean(SipService.getContext(), "MiscSettings", "sim_switch_active", enabled);
  }

  // Maps a settings file name to its raw default resource, or -1 if unknown.
  private static int getDefaultSettingsResource(String fileName) {
    // Names are matched ignoring case, so "mainsettings" also maps to default_main_settings, and a
    // null name falls through to -1.
    if ("MainSettings".equalsIgnoreCase(fileName))
      return R.raw.default_main_settings;
    if ("SipSettings".equalsIgnoreCase(fileName))
      return R.raw.default_sip_settings;
    if ("FMCNumberSettings".equalsIgnoreCase(fileName))
      return R.raw.default_fmc_number_settings;
    if ("NetworkSettings".equalsIgnoreCase(fileName))
      return R.raw.default_network_settings;
    if ("MiscSettings".equalsIgnoreCase(fileName)) {
      // MiscSettings has two defaults: default_amcplus_misc_settings when AppUtils.isAmcPlus() is
      // true, otherwise default_misc_settings.
      if (AppUtils.isAmcPlus())
        return R.raw.default_amcplus_misc_settings;
      return R.raw.default_misc_settings;
    }
    if ("LcrSettings".equalsIgnoreCase(fileName))
      return R.raw.default_lcr_settings;
    if ("HandoverSettings".equalsIgnoreCase(fileName))
      return R.raw.default_handover_settings;
    if ("LicensingSettings".equalsIgnoreCase(fileName))
      return R.raw.default_licensing_settings;
    if ("AastraSettings".equalsIgnoreCase(fileName))
      return R.raw.default_aastra_settings;
    if ("ExtraSettings".equalsIgnoreCase(fileName))
      return R.raw.default_extra_settings;
    if ("ConfigUpdateSetting".equalsIgnoreCase(fileName))
      return R.raw.default_config_update;
    if ("ForwardingStatusSettings".equalsIgnoreCase(fileName))
      return R.raw.default_forwarding_status;
    if ("DNDStatusSettings".equalsIgnoreCase(fileName))
      return R.raw.default_dnd_status;
    if ("ContactsSettings".equalsIgnoreCase(fileName))
      return R.raw.default_contacts_settings;
    if ("IMSettings".equalsIgnoreCase(fileName))
      return R.raw.default_im_settings;
    return -1;
  }

  /**
   * Writes the defaults of every settings file (res/raw/default_*, in the format of a
   * shared_prefs file: &lt;map&gt; with &lt;string name=".."&gt;value&lt;/string&gt; and
   * &lt;boolean name=".." value=".."/&gt; entries) where the file holds no value yet, so stored
   * values are kept.
   */
  public static void load(Context context) {
    // Builds the 15 names to seed: the 14 backup files, then AastraSettings.
    String[] fileNames = new String[BACKUP_FILES.length + 1];
    System.arraycopy(BACKUP_FILES, 0, fileNames, 0, BACKUP_FILES.length);
    fileNames[BACKUP_FILES.length] = "AastraSettings";
    for (String fileName : fileNames) {
      int resId = getDefaultSettingsResource(fileName);
      // Each of the 15 names maps to a resource, so this skip applies only to a name with no entry
      // in getDefaultSettingsResource.
      if (resId == -1)
        continue;
      // The stored values are checked through prefs, while new defaults collect in the editor
      // until the single commit below.
      SharedPreferences prefs = context.getSharedPreferences(fileName, 0);
      SharedPreferences.Editor editor = prefs.edit();
      InputStream in = context.getResources().openRawResource(resId);
      try {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
          if (event != XmlPullParser.START_TAG)
            continue;
          // Tags without a name attribute, such as the root map element, are skipped.
          String key = parser.getAttributeValue(null, "name");
          // contains checks only what is already stored, not pending edits. If a resource lists
          // the same name twice, both pass, and the second entry replaces the first in the editor.
          if (key == null || prefs.contains(key))
            continue;
          // Boolean.parseBoolean yields true only for "true" in any case; a missing value
          // attribute gives false. Tags other than boolean and string, such as int, are ignored.
          if ("boolean".equals(parser.getName()))
            editor.putBoolean(key, Boolean.parseBoolean(parser.getAttributeValue(null, "value")));
          else if ("string".equals(parser.getName()))
            editor.putString(key, parser.nextText());
        }
        // The commit is reached only if the whole resource parsed. An exception partway through a
        // file discards all of that file's pending defaults, and the next file is still processed.
        editor.commit();
      } catch (Exception e) {
        AppUtils.logException("ConfigUtil", "Exception while loading the defaults of " + fileName + ":", e);
      } finally {
        // The stream is closed whether or not parsing succeeded; a close failure is logged, and
        // load moves on to the next file.
        try {
          in.close();
        } catch (IOException e) {
          AppUtils.logException("ConfigUtil", e);
        }
      }
    }
  }

  public static Boolean isResetConfigOnRestart(Context context) {
    // Returns a boxed value that is never null; a missing key or a failure gives false.
    return Boolean.valueOf(getBooleanValue(context, "ExtraSettings", "reset_config_on_restart", false));
  }

  public static void setAastraDialMode(Context context, int value) {
    putString(context, "AastraSettings", "aastra_settings_dialmode_settings", String.valueOf(value));
  }

  public static void setFeatureAccessNumber(Context context, String value) {
    putString(context, "MiscSettings", "feature_access_number", value);
  }

  public static void setOperatorSupportDialing(Context context, boolean enabled) {
    putBoolean(context, "MiscSettings", "settings_operator_surpport_dialing", enabled);
  }

  public static void setTakeNumber(Context context, String value) {
    AppUtils.trace();
    putString(context, "MiscSettings", "take_number", value);
  }

  public static void setLcrEnabled(Context context, boolean enabled) {
    AppUtils.trace();
    putBoolean(context, "LcrSettings", "lcr_enabled", enabled);
  }

  public static boolean isEchoCancellationEnabled(Context context) {
    // A missing key gives true, so echo cancellation counts as on until false is stored.
    return getBooleanValue(context, "SipSettings", "echo_cancellation", true);
  }

  /**
   * One step of backupConfigFiles, for a single file: copies X.xml to X.xml_bak and returns the
   * copy result.
   */
  private static boolean backupConfigFile(String fileName) {
    Logger.debug("ConfigUtil", "backupConfigFile(): filename = " + fileName);
    String xmlName = fileName + ".xml";
    return AppUtils.copyFile(AppUtils.getSharedPrefsPath(xmlName), AppUtils.getSharedPrefsPath(new StringBuilder(String.valueOf(xmlName)).append("_bak").toString()));
  }

  public static void setAlarmNumber(Context context, String value) {
    AppUtils.trace();
    putString(context, "MiscSettings", "alarm_number", value);
  }

  public static void setAutoHandover(Context context, boolean enabled) {
    putBoolean(context, "HandoverSettings", "auto_handover", enabled);
  }

  /**
   * One step of restoreConfigFiles, for a single file, without reopening it in MODE_MULTI_PROCESS
   * afterwards.
   */
  private static boolean restoreConfigFile(String fileName) {
    Logger.debug("ConfigUtil", "restoreFile(): " + fileName);
    String xmlName = fileName + ".xml";
    return AppUtils.replaceFile(AppUtils.getSharedPrefsPath(xmlName + "_bak"), AppUtils.getSharedPrefsPath(xmlName));
  }

  // Non-positive values fall back to 120.
  public static void setJitterBuffer(Context context, String value) {
    // A positive value is stored as given, so "200" stays "200", while "0" or "-5" stores "120".
    // Input that cannot be parsed, such as "abc" or null, is logged, and nothing is stored, so the
    // old value stays.
    try {
      if (Integer.parseInt(value) > 0) {
        putString(context, "MiscSettings", "settings_jitter_buffer", value);
        return;
      }
      putString(context, "MiscSettings", "settings_jitter_buffer", String.valueOf(120));
      return;
    } catch (Exception e) {
      AppUtils.logException("ConfigUtil", e);
    }
  }

  public static void setServerBasedLicensing(Context context, boolean enabled) {
    try {
      // Any exception from the write is logged and swallowed, so callers never see a failure.
      putBoolean(context, "LicensingSettings", "server_based_licensing", enabled);
      return;
    } catch (Exception e) {
      AppUtils.logException("ConfigUtil", e);
    }
  }

  private static void setHomeSim(String value) {
    AppUtils.trace();
    putString(SipService.getContext(), "ExtraSettings", "home_sim", value);
  }

  public static void setLcrServerHost(Context context, String value) {
    AppUtils.trace();
    putString(context, "LcrSettings", "lcr_server_host", value);
  }

  public static void setAastraAutologin(Context context, boolean enabled) {
    putBoolean(context, "AastraSettings", "aastra_settings_autologin_settings", enabled);
  }

  public static void setLcrServerPort(Context context, String value) {
    AppUtils.trace();
    putString(context, "LcrSettings", "lcr_server_port", value);
  }

  public static void setAastraLcrEnabled(Context context, boolean enabled) {
    putBoolean(context, "AastraSettings", "aastra_settings_mcconfig_lcr_settings", enabled);
  }

  public static void setLcrDownloadInterval(Context context, String value) {
    AppUtils.trace();
    putString(context, "LcrSettings", "lcr_download_interval", value);
  }

  public static void setAastraOperatorSupportDialing(Context context, boolean enabled) {
    putBoolean(context, "AastraSettings", "aastra_settings_mcconfig_operator_supp_dialing_settings", enabled);
  }

  // Stored as a negative level; magnitudes of 3 or less fall back to 80.
  public static void setWeakWifiThreshold(Context context, String value) {
    // The sign of the input is ignored: "-65" and "65" both store "-65.0", and "2" stores "-80.0".
    // Input that cannot be parsed throws NumberFormatException to the caller, and nothing is
    // stored.
    double level = Math.abs(Double.parseDouble(value));
    if (level <= 3.0D)
      level = 80.0D;
    putString(context, "HandoverSettings", "weak_wifi", String.valueOf(-level));
  }

  public static void setAastraTravelSim(Context context, boolean enabled) {
    putBoolean(context, "AastraSettings", "aastra_settings_travelsim_settings", enabled);
  }

  // Stored as a negative level; magnitudes of 3 or less fall back to 80, unparsable input to 75.
  public static void setStrongWifiThreshold(Context context, String value) {
    // For example, "70" stores "-70.0", "1" stores "-80.0", and "abc" is logged and stores
    // "-75.0", so unlike the weak threshold a value is always written.
    double level;
    try {
      level = Math.abs(Double.parseDouble(value));
      if (level <= 3.0D)
        level = 80.0D;
    } catch (Exception e) {
      AppUtils.logException("ConfigUtil", e);
      level = 75.0D;
    }
    putString(context, "HandoverSettings", "strong_wifi", String.valueOf(-level));
  }

  public static void setAastraAutostart(Context context, boolean enabled) {
    putBoolean(context, "AastraSettings", "aastra_settings_autostart_settings", enabled);
  }

  public static void setHandoverAlpha(Context context, String value) {
    // Stored as given, with no parsing or range check.
    putString(context, "HandoverSettings", "alpha", value);
  }

  public static void setAastraCustomizedFeature(Context context, boolean enabled) {
    putBoolean(context, "AastraSettings", "aastra_settings_customized_feature", enabled);
  }

  public static void setCallThroughNumber(Context context, String value) {
    putString(context, "FMCNumberSettings", "call_through_number", value);
  }

  public static void setFeatureFileDownloadSuccess(Context context, boolean enabled) {
    AppUtils.trace();
    putBoolean(context, "ExtraSettings", "feature_file_download_success", enabled);
  }

  public static void setVoiceMailNumber(Context context, String value) {
    putString(context, "FMCNumberSettings", "voice_mail_number", value);
  }

  public static void setLcrDownloadSuccess(Context context, boolean enabled) {
    AppUtils.trace();
    putBoolean(context, "ExtraSettings", "lcr_download_success", enabled);
  }

  public static void setDeskPhone(Context context, String value) {
    putString(context, "FMCNumberSettings", "desk_phone", value);
  }

  public static void setResetConfigOnRestart(Context context, boolean enabled) {
    putBoolean(context, "ExtraSettings", "reset_config_on_restart", enabled);
  }

  public static void setImsWlan(Context context, String value) {
    putString(context, "FMCNumberSettings", "ims_wlan", value);
  }

  public static void setDynamicMicVolume(Context context, boolean enabled) {
    putBoolean(context, "SipSettings", "activate_dyn_mic_volume", enabled);
  }

  public static void setMtcNumber(Context context, String value) {
    putString(context, "FMCNumberSettings", "mtc_number", value);
    // The number is committed first, then a new BogusContactUpdater is created and started on
    // every call, even when the number did not change.
    new BogusContactUpdater("ConfigUtil-BogusContactUpdater", context).start();
  }

  public static void setSslVerify(Context context, boolean enabled) {
    putBoolean(context, "MiscSettings", "ssl_verify", enabled);
  }

  public static void setCallReverseNumber(Context context, String value) {
    putString(context, "FMCNumberSettings", "call_reverse_number", value);
  }

  public static void setSelfSignedCertFromController(Context context, boolean enabled) {
    // The flag is logged at info level before it is stored.
    Logger.info("ConfigUtil", "setSelfSignedCertFromController: " + enabled);
    putBoolean(context, "MiscSettings", "self_signed_ca_from_controller", enabled);
  }

  public static void setSimSwitchNumber(Context context, String value) {
    putString(context, "FMCNumberSettings", "sim_switch_number", value);
  }

  public static void setControllerOlderThan19(Context context, boolean enabled) {
    putBoolean(context, "MiscSettings", "controller_older_than_19", enabled);
  }

  public static void setLicenseExpire(Context context, String value) {
    putString(context, "LicensingSettings", "expire", value);
  }

  private static void setClipLog(Context context, boolean enabled) {
    putBoolean(context, "MiscSettings", "clip_log", enabled);
  }

  public static void setLicenseKey(Context context, String value) {
    putString(context, "LicensingSettings", "license_key", value);
  }

  private static void setEchoCancellation(Context context, boolean enabled) {
    putBoolean(context, "SipSettings", "echo_cancellation", enabled);
  }

  public static void setRegistrar(Context context, String value) {
    // restoreConfigFiles and applyDefaultSipServer call this with the host from ClientSettings.
    putString(context, "SipSettings", "registrar", value);
  }

  public static void setSipPort(Context context, String value) {
    // The port is stored as text, so readers parse it themselves or use getIntValue.
    putString(context, "SipSettings", "port", value);
  }

  // The SIP user name is stored encrypted.
  public static void setSipUsername(Context context, String value) {
    // Encrypted with AastraCrypt.KEY like the password, so readers of "username" must decrypt it
    // as well.
    putString(context, "SipSettings", "username", AastraCrypt.encrypt(value, AastraCrypt.KEY));
  }
}
