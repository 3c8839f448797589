package com.jalreto.mcclient.gui.settings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.VersionInfo;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows extended info about the application.
 */
public class AboutInfo extends ListActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
  /**
   * Set in onCreate and never cleared here, so it refers to the most recently created instance.
   */
  private static AboutInfo instance;
  /**
   * Together with lastItemPosition, this counts consecutive taps on one item for the hidden dialog
   * trigger. A position of -1 means no run is in progress.
   */
  private int pinAttempts = 0;
  private int lastItemPosition = -1;
  private static final String TAG = "AboutInfo";

  public static AboutInfo getInstance() {
    return instance;
  }

  /**
   * Converts each byte to two lowercase hex digits, high nibble first. The byte 0x3C becomes "3c".
   */
  private static String toHex(byte[] bytes) {
    char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    char[] buf = new char[bytes.length * 2];
    int c = 0;
    for (int i = 0; i < bytes.length; i++) {
      // The mask keeps a negative byte from sign-extending. For example, byte -1 becomes 0xFF, so
      // the shift yields 15 and gives 'f' instead of a negative index.
      buf[c++] = hexDigits[(bytes[i] & 0xFF) >>> 4];
      buf[c++] = hexDigits[bytes[i] & 0x0F];
    }
    return new String(buf);
  }

  private void showPinDialog() {
    TextView pinDialogTitle;
    LayoutInflater factory = LayoutInflater.from(this);
    final View textEntryView = factory.inflate(R.layout.settings_text_entry_dialog, null);
    pinDialogTitle = (TextView) textEntryView.findViewById(R.id.dialogSubtitle);
    pinDialogTitle.setText(R.string.password);
    pinDialogTitle.setTextColor(Color.WHITE);
    pinDialogTitle.setVisibility(View.VISIBLE);
    final EditText userPin = (EditText) textEntryView.findViewById(R.id.dialogEditText);
    AlertDialog.Builder pinDialog = new AlertDialog.Builder(this);
    pinDialog.setView(textEntryView);
    pinDialog.setTitle(R.string.admin_settings);
    pinDialog.setPositiveButton(R.string.dialog_ok, new PinConfirmListener(this, userPin));
    pinDialog.setNegativeButton(R.string.dialog_cancel, new PinCancelListener(this));
    pinDialog.show();
  }

  private static boolean checkPin(String userPin) {
    return userPin.equals(expectedPin());
  }

  /**
   * Returns the expected secret pin
   */
  static String expectedPin() {
    String todayAsDate = (new SimpleDateFormat("yyyyMMdd")).format(new Date());
    MessageDigest md5 = null;
    byte[] todayAsDateForMd5 = null;
    byte[] secretPinForMd5 = null;
    try {
      // MessageDigest.digest() resets the instance after each call, so this one MD5 object can be
      // reused for all three hashes below.
      md5 = MessageDigest.getInstance("MD5");
      todayAsDateForMd5 = todayAsDate.getBytes("UTF-8");
      secretPinForMd5 = "PIN_SECRET_PLACEHOLDER".getBytes("UTF-8");
    } catch (Exception e) {
    }
    // derive the daily pin from the secret
    String secretPinMd5 = toHex(md5.digest(secretPinForMd5)); // md5 hash of secret pin
    String todayAsDateMd5 = toHex(md5.digest(todayAsDateForMd5)); // md5 now date in simple date format
    String conMd5 = secretPinMd5 + todayAsDateMd5; // concatenate the md5's
    // The final key is the MD5 of the secret's hex digest followed by the date's hex digest, so it
    // depends on both the secret and the day.
    String dailyKeyMd5 = toHex(md5.digest(conMd5.getBytes())); // md5 of the concatenation, renewed every day
    // get numbers from hash
    String dailyPin = "";
    // Only the first 8 hex characters are used. Digits pass through unchanged, and letters map to
    // the digits in the switch. A key starting "3fa0b9c2" gives "35001912".
    for (int i = 0; i < 8; i++) {
      switch (dailyKeyMd5.charAt(i)) {
        case 'a':
          dailyPin += "0";
          break;
        case 'b':
          dailyPin += "1";
          break;
        case 'c':
          dailyPin += "1";
          break;
        case 'd':
          dailyPin += "2";
          break;
        case 'e':
          dailyPin += "3";
          break;
        case 'f':
          dailyPin += "5";
          break;
        default:
          dailyPin += dailyKeyMd5.charAt(i);
          break;
      }
    }
    return dailyPin;
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This must run before any click handler, because the privacy case starts activities through
    // getInstance().
    instance = this;

	if (AppUtils.isOperatorBuild()) {
		this.setTitle(this.getString(R.string.app_name));
	}
	else {
    	this.setTitle(this.getString(R.string.settings_about_info)+" "+this.getString(R.string.app_name));
	}

    List<AboutItem> itemList = new ArrayList<AboutItem>();
    // Add some extra items mostly for debugging purpose.
    // Entry: User account
    itemList.add(new AboutItem(this, R.string.sip_settings_username, ClientSettings.getSipUsername()));
    // Entry: Software version
    itemList.add(new AboutItem(this, R.string.settings_about_info_software_version, VersionInfo.getProductCopyright()));
    // Entry: Build number
    itemList.add(new AboutItem(this, R.string.settings_about_info_build, "4260"));
    // Entry: Build date
    itemList.add(new AboutItem(this, R.string.settings_about_info_build_date, "Tue, December 06, 2016 13:52 CET"));
    // Entry: OTA Configuration (if available)
    String lastUpdate;
    // The stored download time is epoch milliseconds as a string. A download from today shows only
    // a short time, an older one shows date and time, and no value shows the "never" text.
    if (AppUtils.isNotEmpty(SettingsStore.getLastOtaDownload(this))) {
      long t = Long.parseLong(SettingsStore.getLastOtaDownload(this));
      Date d = new Date(t);
      lastUpdate = DateUtils.isToday(t) ? DateFormat.getTimeInstance(DateFormat.SHORT).format(d) : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(d);
    } else {
      lastUpdate = this.getString(R.string.settings_about_info_update_never);
    }
    itemList.add(new AboutItem(this, R.string.settings_about_info_configuration, this.getString(R.string.settings_about_info_last_update) + ": " + lastUpdate + "; " + this.getString(R.string.aastra_settings_mcconfig_phone_number_settings) + ": " + SettingsStore.getLastOtaDownloadPhoneNumber(this)));
    // Entry: Copyright
    String copyrightText = this.getString(R.string.settings_about_info_copyright);
	// A title id of 0 marks an entry with no title. It also falls into the default click case, so
	// it counts toward the hidden trigger.
	if (!AppUtils.isEmpty(copyrightText)) itemList.add(new AboutItem(this, 0, copyrightText));
    // Entry: Data privacy
    if (!AppUtils.isEmpty(this.getString(R.string.data_privacy))) itemList.add(new AboutItem(this, R.string.data_privacy, null));

    // Entry: Licenses
    if (AppUtils.isResellerBuild() || AppUtils.isPartnerBuild() || AppUtils.isOemBuild()) itemList.add(new AboutItem(this, R.string.settings_about_info_licenses, null));

    // Build array adapter and connect to list view
    this.setListAdapter(new AboutInfoAdapter(this, this, itemList));

    // Add item click-listeners
    this.getListView().setOnItemClickListener(this);
    // The long-click listener is registered so that long presses reset the tap counter instead of
    // counting as taps.
    this.getListView().setOnItemLongClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> l, View v, int position, long id) {
    AboutItem item = (AboutItem) this.getListAdapter().getItem(position);
    // The switch uses the entry's title resource id, so each string id must be unique among the
    // entries.
    switch (item.titleId) {
      case R.string.settings_about_info_licenses: {
        // Show licenses
        ScrollView licensesScrollView = new ScrollView(this);
        final WebView webView = new WebView(this);
        // The page is loaded from the app's bundled assets rather than the network.
        webView.loadUrl("file:///android_asset/OSLicenses.xhtml");
        licensesScrollView.addView(webView);
        new AlertDialog.Builder(this).setTitle(R.string.settings_about_info_licenses).setView(licensesScrollView).setPositiveButton(R.string.dialog_ok, null).setCancelable(true).create().show();
        break;
      }
      case R.string.data_privacy: {

		 // Builds that are neither privacy-portal nor operator builds do nothing on this click.
		 if (AppUtils.isPrivacyPortalBuild()) {
             Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.operator-one.example/privacy"));
             AboutInfo.getInstance().startActivity(myIntent);
          }

		  else if (AppUtils.isOperatorBuild()) {
			 Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.operator-two.example/terms?id=2351"));
             AboutInfo.getInstance().startActivity(myIntent);			 
		  }
        break;
      }
      default: {
        // Check for hidden settings dialog
        if ((pinAttempts < 3) && (lastItemPosition == -1 || lastItemPosition == position)) {
          pinAttempts++;
          lastItemPosition = position;
        } else {
          pinAttempts = 0;
          lastItemPosition = -1;
        }
        // Reaching three resets the counters right away, so the next run starts from zero whatever
        // the dialog's result.
        if (pinAttempts == 3) {
          Logger.debug(TAG, "open settings pin dialog");
          // reset
          pinAttempts = 0;
          lastItemPosition = -1;
          TextView pinDialogTitle;
          LayoutInflater factory = LayoutInflater.from(this);
          final View textEntryView = factory.inflate(R.layout.settings_text_entry_dialog, null);
          pinDialogTitle = (TextView) textEntryView.findViewById(R.id.dialogSubtitle);
          pinDialogTitle.setText(R.string.password);
          pinDialogTitle.setTextColor(Color.WHITE);
          pinDialogTitle.setVisibility(View.VISIBLE);
          final EditText userPin = (EditText) textEntryView.findViewById(R.id.dialogEditText);
          AlertDialog.Builder pinDialog = new AlertDialog.Builder(this);
          pinDialog.setView(textEntryView);
          pinDialog.setTitle(R.string.admin_settings);
          // The listeners receive this activity and the input field. Checking the entered text
          // against the daily pin is left to them.
          pinDialog.setPositiveButton(R.string.dialog_ok, new PinConfirmListener(this, userPin));
          pinDialog.setNegativeButton(R.string.dialog_cancel, new PinCancelListener(this));
          pinDialog.show();
        }
      }
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
    // Reset pin dialog trigger if something else was clicked
    if (pinAttempts > 0) {
      pinAttempts = 0;
      lastItemPosition = -1;
    }
    // Stop item click handling
    return true;
  }
}
