/*
 * Holds a process-wide, lazily loaded least-cost-routing table and picks a call mode for a dialed
 * number. loadLcrTable reads lcr.dat from external storage, falling back to the app files
 * directory, and parses each line with LcrEntry.parse into the static entries vector. lookupRoute
 * scans entries in file order and returns the first call mode whose country code, number prefix
 * and roaming code fit the current network and the flag set by setRoaming. Downloads run on a new
 * thread, post their result to the main thread and then reload the table.
 */
package com.jalreto.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.DownloadResult;
import com.jalreto.mcclient.service.LcrRefresher;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SdCardHandler;
import com.jalreto.mcclient.service.ui.AlertListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/** 
 * This class provides the LCR table entries. 
 */

public final class LcrTable {
    public static final String CALL_THROUGH_MODE = "Call_Through";
    public static final String GSM_CALLBACK_MODE = "GSM_Callback";
    public static final String DIRECT_CELLULAR_MODE = "Direct_Cellular";
    public static final String HTTPS_CALLBACK_MODE = "HTTPS_Callback";

    /**
     * Matched against LcrEntry.roamingCode: "0" applies only when not roaming, "1" only when
     * roaming, and ANY_VALUE in either state.
     */
    public static final String ROAMING_ON_CODE = "1";
    public static final String ROAMING_OFF_CODE = "0";

    public static final String LCR_TABLE_TAG = "FmcLcrTable";
    
    /**
     * Null until the first load; loadLcrTable replaces it with a fresh vector, which stays empty
     * when the file is missing or unreadable.
     */
    private static Vector entries = null;
    public static Vector pendingEntries = null;

    private static File lcrFile = null;
    private static InputStream lcrStream = null;
    
    public static int entryCount = 0;

    private static boolean roaming = false;

    public static final String WILDCARD = "*";
    public static final String ANY_VALUE = WILDCARD;
    
    /**
     * Bound to the main looper, so posted download results are handled on the UI thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String lookupRoute(String destination) {
		Logger.debug(LCR_TABLE_TAG, "isRoaming: " + roaming);
		// Uses the roaming flag as last set by setRoaming, false by default.
		return findRoute(destination, roaming);
    }

    private static String findRoute(String destination, boolean roaming) {
	try {
	    // If checking the setting throws, the exception is logged and the lookup proceeds as if
	    // LCR were active.
	    if (!ClientSettings.isLcrActive()) {
	    	return null;
	    }
	} catch (Exception e) {
        Logger.logException(e);
	}
	
	// Loads on first use only; an empty vector left by a failed load is not null, so it is not
	// retried here.
	if (entries == null) {
	    loadLcrTable();
	}
	
	if (entries == null) {
	    return null;
	}
	
	// First match wins, so more specific rows must come before broader ones in the file.
	for (int i = 0; i < entries.size(); i++) {
	    LcrEntry curEntry;
	    curEntry = (LcrEntry)entries.elementAt(i);
	    
	    boolean tempCountryCodeMatch = isCountryMatch(curEntry);
	    
	    if (tempCountryCodeMatch) {
			// Check whether the destination matches the entry's number
    		if (curEntry.number.equalsIgnoreCase(WILDCARD) == true || destination.startsWith(curEntry.number) == true) {
    			Logger.debug(LCR_TABLE_TAG, "destination: " + destination + "; curEntry.mNumber: " + 
    				curEntry.number + "; curEntry.isWildcard(): " + curEntry.number.equalsIgnoreCase(WILDCARD));
    		    Logger.debug(LCR_TABLE_TAG, "corresponding lcr entry: " + curEntry.toString());		    
    			// Example: an entry with roaming code "0" gives its call mode only while roaming
    			// is false; if no roaming rule fits, the scan moves on to the next entry.
    			if (curEntry.roamingCode.equalsIgnoreCase(ROAMING_OFF_CODE) == true && roaming == false) {
    			    return curEntry.callMode;
    			} 
    			// Check if this entry is valid for roaming
    			if (curEntry.roamingCode.equalsIgnoreCase(ROAMING_ON_CODE) == true && roaming == true) {
    			    return curEntry.callMode;
    			}  
    			// Finally check if this entry is valid on any roaming status
    			if (curEntry.roamingCode.equalsIgnoreCase(ANY_VALUE) == true) {
    			    return curEntry.callMode;
    			} 
    		} 
	    }
	}
	// Also reached when no entry matches, so callers get null both for "LCR off" and for "no
	// route".
	return null;
    }
    
    /**
     * Runs once per scanned entry and queries TelephonyManager each time, so the home MCC reflects
     * the current network.
     */
    private static boolean isCountryMatch(LcrEntry e) {
    	boolean tempCountryCodeMatch = false;
    	String homeMcc = "";
    	try {
		    // The network operator is the MCC followed by the MNC
		    String mobileNetwork = "";
		    TelephonyManager tm = (TelephonyManager) AppUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		    // With no network operator, for example without a SIM, a status message is shown and
		    // homeMcc stays blank.
		    if(AppUtils.isEmpty(tm.getNetworkOperator())){
				AppUtils.showStatus("Not registered on mobile network");
				AppUtils.log(LCR_TABLE_TAG, "Cannot retrieve operator numeric name, not registered on mobile network! (missing SIM?)", LogLevel.WARNING);
			    homeMcc = "";
		    } else {
			    mobileNetwork = tm.getNetworkOperator();	    			
	    		// The operator string starts with the three-digit MCC, so "26201" gives "262".
	    		homeMcc = mobileNetwork.substring(0, 3); //get mcc
		    }
		} catch (Exception ex) {
			AppUtils.showStatus("Not registered on network");
		    AppUtils.logException(LCR_TABLE_TAG, "Error when trying to get the network operator's name: ", ex);
			homeMcc = "";	 	
		}
		// check if mobile country code matches, if applicable
		if (e.mobileCountryCode == null) {
		    tempCountryCodeMatch = true;
		} else if (e.mobileCountryCode.equalsIgnoreCase(LcrTable.ANY_VALUE) == true || e.getCountryCode().equalsIgnoreCase(homeMcc) == true) {
		    tempCountryCodeMatch = true;
		    Logger.debug(LCR_TABLE_TAG, e.mobileCountryCode + " == * || " + e.getCountryCode() + " == " + homeMcc + " -> countryCodeMatch");
		} else {
		    Logger.debug(LCR_TABLE_TAG, "country code does not match: curEntry.mMobileCountryCode = " + e.mobileCountryCode + "homeMcc: " + homeMcc);
		}
		return tempCountryCodeMatch;
    }
    
    private static String getLcrFilePath() {
    	return SdCardHandler.getExternalDir() + "lcr.dat";
    }

    private static Vector getEntries() {        
	    return entries;
    }
    
    /**
     * Load LCR entries from the LCR list
     */

    public static void loadLcrTable() {     	
		BufferedReader br = null;
		String lcrFilePath = getLcrFilePath();
	
		try {
		    int count = 0;
		    LcrEntry entry = null;
		    
		    // The vector is replaced before reading, so any earlier table is discarded even if
		    // this load fails.
		    entries = new Vector();
		    lcrFile = new File(lcrFilePath);
		    
		    if (!lcrFile.exists()) {
                Logger.error(LCR_TABLE_TAG, "LCR table file not found: " + lcrFilePath);
		    	// Falls back to lcr.dat in the app's private files directory; if that is missing
		    	// too, the table stays empty.
		    	lcrFile = new File (AppUtils.getContext().getFilesDir().getAbsolutePath() + File.separator + "lcr.dat");
		    	Logger.debug(LCR_TABLE_TAG, "does lcr exit? " + lcrFile.exists());
		    	if (!lcrFile.exists()) {
		    		return;
		    	}
		    }
		    
		    lcrStream = new FileInputStream(lcrFile);
		    StringBuffer buffer = new StringBuffer();

		    br = new BufferedReader(new InputStreamReader(lcrStream));
	
		    String line = null;
		    String strippedLine = null;
		    
		    while ((line = br.readLine()) != null) {   
		    	// Blank lines and whitespace-only lines are skipped.
		    	if (AppUtils.isEmpty(line)) {
		    		continue;
		    	}
		    	strippedLine = line.trim();
		    	if (AppUtils.isEmpty(strippedLine)) {
		    		continue;
		    	}
		    	// Only lines starting with "//" in the first column count as comments; indented
		    	// ones go to the parser.
		    	if(line.startsWith("//")) {
		    		Logger.debug(LCR_TABLE_TAG,"comment row, skip it; commented context is: "+line);
		    		continue;
		    	}
	 		    
		    	Logger.debug(LCR_TABLE_TAG, "entry " + count + ": " + line);
		    	entry = null;
		    	// A line that fails to parse is logged and skipped, so one bad row does not stop
		    	// the load.
		    	try {
		    		entry = LcrEntry.parse(line);
		    	} catch (Exception e) {
		    		AppUtils.logException(LCR_TABLE_TAG, e);
		    	}
				if (entry != null) {
				    Logger.debug(LCR_TABLE_TAG, "fmcLcrEntry " + count + ": " + entry.toString());
				    entries.addElement(entry);
				    // count includes only entries that parsed successfully, not skipped or failed
				    // lines.
				    count++;
				}
			}
		    
		    Logger.info(LCR_TABLE_TAG, "Read " + count + " LCR entries");
			
		} catch (Exception e) {
			// Errors here leave whatever entries had been read before the failure.
			Logger.error(LCR_TABLE_TAG, "Error loading LCR data from file: " + lcrFilePath + " Error: " + e.toString());		    	
		} finally {
		    // Both the stream and the reader are closed; closing one after the other has no
		    // further effect.
		    try {
				if (lcrStream != null)
				    lcrStream.close();
				if (br != null)
					br.close();
		    } catch (IOException e) {
				Logger.error(LCR_TABLE_TAG, "Exception closing mLcrFileInputStream or mLcrFile or BufferedReader: " + e.toString());
		    }
		}
    }

    
    /**
     * Runs on the download thread; UI feedback is handed to LcrPostTask on the main thread.
     */
    static void downloadLcrTable(Context context, boolean showAvResult, String lcrURL, AlertListener alert) {

		try {
		    LcrRefresher mRefresher = new LcrRefresher();
		    DownloadResult result = mRefresher.downloadLcr(lcrURL);
		    Logger.debug(LCR_TABLE_TAG, "downloadLcrTable: " + result.getContent());
		    Logger.debug(LCR_TABLE_TAG, "(alert != null): " + (alert != null));
		    if (result != null) {
		    	// The result is posted before the success flag is stored, and handling it waits
		    	// until the main looper gets to it.
		    	mainHandler.post(new LcrPostTask(result, showAvResult, alert, context));
	            SettingsStore.setLcrDownloadSuccess(AppUtils.getContext(), result.isSuccess());
		    }
		} catch (Exception e) {
		    // Download failures are only logged; the table is still reloaded afterwards, so the
		    // file on disk is reread either way.
		    AppUtils.logException(LCR_TABLE_TAG, "Exception while downloading LCR table: ", e);
		}

		// reload the table after the download attempt
		loadLcrTable();
    }

    /**
     * Downloads the LCR table from the server in a separate thread
     * 
     */
    public static void downloadLcrAsync(Context context, boolean showAvResult) {
    	// Passes a null URL and a null alert listener through to LcrDownloadRunnable.
    	startLcrDownload(context, showAvResult, null, null);
    }
    
    public static void startLcrDownload(Context context, boolean showAvResult, String lcrURL, AlertListener alert) {
		AppUtils.log(LCR_TABLE_TAG, "downloadLcrTableAsync..... ", LogLevel.DEBUG);
		// Each call starts its own thread, so overlapping calls download and reload independently.
		Thread thread = new Thread(new LcrDownloadRunnable(context, showAvResult, lcrURL, alert));
		thread.start();
    }
    
    public static void setRoaming(boolean status) {
		AppUtils.log(LCR_TABLE_TAG, "Changing roaming status from " + roaming + " to " + status, LogLevel.DEBUG);
		// Affects the next lookupRoute; the loaded table itself is unchanged.
		roaming = status;
    } 
  
}
