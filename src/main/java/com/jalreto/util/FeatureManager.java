package com.jalreto.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.features.FeatureCallCounter;
import com.jalreto.mcclient.gui.features.FeatureFormatter;
import com.jalreto.mcclient.gui.features.FeaturesNavigator;
import com.jalreto.mcclient.gui.features.NavigatorType;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.DownloadResult;
import com.jalreto.mcclient.service.FeatureDownloader;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SdCardHandler;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.ui.AlertListener;
import com.jalreto.mcclient.service.ui.Notifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the feature list and the state derived from it. Every lookup below reads the static
 * features vector, which stays null until initFeatures has reached its parsing step, so lookups
 * must not run before the first successful load.
 */
public final class FeatureManager
{
	public static int loadCount = 0;
	public static boolean featuresLoaded = false;
	public static boolean usingCustomFile = false;
	public static String[][] featureTable;
	public static Vector features;
	
	public static final String FDIAL_FEATURE_KEY = "FDial:Dial";
	public static final String VOICE_MAIL_LABEL = "Call Voice Mail";
	public static final String VOICE_MAIL_NUMBER_KEY="VOICEMAILNUMBER";
	public static final String SIM_SWITCH_LABEL = "Perform SIM Switch";
	public static final String TAKE_NUMBER_KEY="TAKENUMBER";
	
	public static final long FEATURE_ID_103=103L;
	public static final long FEATURE_ID_118=118L;
	
	public static final long FEATURE_ID_106=106L;
	public static final long FEATURE_ID_101=101L;
	public static final long FEATURE_ID_102=102L;
	
	/** Comparison operators encoded in the first two digits of a feature code. */
	private static final int OP_LESS_OR_EQUAL = 0;
	private static final int OP_GREATER_OR_EQUAL = 1;
	private static final int OP_EQUAL = 2;
	private static final char PAD_CHAR = 'X';
    // whether an in-call feature was loaded
	private static boolean inCallFeature = false;
	// whether an out-call feature was loaded; sent as the DND toggle state
	private static boolean dndEnabled = false;
	public static boolean reloadPending = true;
	public static boolean refreshPending = true;

	private static String LOG_TAG = "FmcFeatures";
	
	/** Download callbacks are posted to the main thread. */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Convert an integer which could be 0, 1 or 2 into a
	 * corresponding constant value for the OP_ values
	 * 
	 * @param integerValue an integer with value equal to or 0, 1 or 2
	 * @return the corresponding OP_ constant value, OP_LESS_OR_EQUAL for any other value
	 */
    private static int toFlagValue(int integerValue)
    {
    	int flagValue;
    	// Maps a parsed hex digit onto an operator. Anything outside 0 to 2 falls back to
    	// less-or-equal, including Integer.MAX_VALUE from a non-hex or 'X' digit.
    	switch ( integerValue ) {
    	    case OP_LESS_OR_EQUAL:
    	    	flagValue = OP_LESS_OR_EQUAL;
    	    	break;
    	    case OP_GREATER_OR_EQUAL:
    	    	flagValue = OP_GREATER_OR_EQUAL;
    	    	break;
    	    case OP_EQUAL:
    	    	flagValue = OP_EQUAL;
    	    	break;
    	    default:
    	    	flagValue = OP_LESS_OR_EQUAL;
    	    	break;
    	}
    	return flagValue;
    }
	public static String getFeatureLabel(long featureId)
	{
		// Returns an empty string when no feature has this id. If several share the id, the first
		// in list order wins.
		String retVal="";
		//Return the sequence of the first feature with this id
		for (Enumeration f=features.elements(); f.hasMoreElements();)
		{
			Feature fObj=(Feature)f.nextElement();
			long id=fObj.getCommandId();
			if (id==featureId)
			{
				retVal=fObj.getDtmfSequenceString();
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Get the formatted callthrough string as used by feature 103 in
	 * this FeatureManager
	 * 
	 * @param number the "main part" of the callthrough (e.g. the phone
	 *        number the user's phone will actually dial
	 * @return the fully formatted feature 103 string
	 */
	public static String formatFeatureForNumber(String number)
	{
		// Only the first feature with id 103 is used. If none is loaded, the result is an empty
		// string rather than the bare number.
		String result = "";
		
		for (Enumeration f=features.elements(); f.hasMoreElements();)
		{
			Feature fObj=(Feature)f.nextElement();
			long id=fObj.getCommandId();
			if (id==FEATURE_ID_103) {
				result = FeatureFormatter.format(fObj.getDtmfSequenceString(),
												 number,
												 fObj.isSequencePrefixed());
				break;
			}
		}
		
		return result;
	}
	
	/** Read the customized, alternative or default DTMF config file
	 *  and create the feature list for the application
	 */
	public static void initFeatures(Context callContext) {

        Logger.log(LOG_TAG, "@ initFeatures for brand: "
                + MCClient.clientBrand);
        // A null context falls back to the application context.
        Context context = null;
        if (callContext != null) {
            context = callContext;
        } else {
            context = AppUtils.getContext();
        }

        AppUtils.trace();
        FileInputStream fis = null;
        InputStreamReader is = null;

        try {
            boolean using_c = false;
            try {
                using_c = ClientSettings.isCustomizedFeatureFile();
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            String customizedPath = null;
            File Dtmf = null;
            customizedPath = SdCardHandler.getExternalDir()
                    + "feature_c.txt";
            Dtmf = new File(customizedPath);
            AppUtils.log(LOG_TAG,
                            "Check for customized feature in this location: "
                                    + customizedPath, LogLevel.DEBUG);
            
            // The customized file on external storage is preferred. When storage is unavailable or
            // the file is missing, the same name is looked up in internal storage.
            if (!SdCardHandler.isExternalStorageAvailable() || !Dtmf.exists()) {
                AppUtils.log(LOG_TAG,
                        "Customized feature file not found on external storage, trying internal storage instead", LogLevel.DEBUG);
                Dtmf = new File(context.getFilesDir().getAbsolutePath() + File.separator + "feature_c.txt");
                AppUtils.log(LOG_TAG, "Does the customized feature file exist in internal storage?: " + Dtmf.exists(), LogLevel.DEBUG);
            }
            
            String featurePath = AppUtils.getFeatureDir(context);
            String ConfigFileName = context.getResources().getString(R.string.dtmf_config_file_name);
            String altConfigFileName = context.getResources().getString(R.string.alternative_dtmf_config_file_name);
            File file = new File(featurePath + ConfigFileName);
            String altConfigFile = featurePath + altConfigFileName;
            File altConfigFileF = new File(altConfigFile);
            File fileC = Dtmf;

            AppUtils.log(LOG_TAG, "choose a feature file: " + "customized? " + fileC.exists(), LogLevel.DEBUG);
            
            // An empty customized file raises a notification and is then treated as absent by the
            // choice below.
            if (fileC.exists() && fileC.length() == 0) {    	           
    	        Notifier notifier = new Notifier(SipService.getInstance());
    	        notifier.showErrorNotification("Customized feature file is empty, using the default file instead.");
            }
            

			// Source priority is the customized file, but only when the setting enables it and the
			// file is non-empty, then the alternative file, then the default file.
			if (using_c && fileC.exists() && fileC.length() != 0) {
				usingCustomFile = true;
				AppUtils.log(LOG_TAG,
						"use the customized file", LogLevel.DEBUG);
				fis = new FileInputStream(fileC);
			} else {
				if (altConfigFileF.exists()) {
					usingCustomFile = false;
					AppUtils.log(LOG_TAG,
							"use the altConfigFile file", LogLevel.DEBUG);
					fis = new FileInputStream(altConfigFileF);
				} else {
					usingCustomFile = false;
					AppUtils.log(LOG_TAG,
							"use the ConfigFile file", LogLevel.DEBUG);
					// On first use the default file is created by copying the bundled raw
					// resource. Only the last directory level is created here.
					if (!file.exists()) {
						try {
							File parent_folder = new File(featurePath);
							parent_folder.mkdir();
						} catch (Exception e1) {
							AppUtils.logException(LOG_TAG, e1);
						}
						file.createNewFile();
						FileOutputStream dest = new FileOutputStream(file);
						InputStream source = context
								.getResources()
								.openRawResource(R.raw.dtmf_config);
						byte[] data = new byte[1024];
						int count;
						// InputStream.read returns -1 at the end of the stream, which ends the
						// copy. A count of 0 just loops again.
						while ((count = source.read(data)) >= 0) {
							dest.write(data, 0, count);
						}
						dest.close();
						source.close();
					}
					fis = new FileInputStream(file);

				}

			}
            is = new InputStreamReader(fis, "UTF-8");

        } catch (Exception ex) {
            AppUtils.logException(LOG_TAG, ex);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AppUtils.log(LOG_TAG,
                            "init(): Exception when closing stream: "
                                    + e.toString(), LogLevel.DEBUG);
                }
            }
            return;
        }

    	try {
    	    
    	    boolean inList=false;
    		
    		// The list is rebuilt from scratch, and both flags are reset so they reflect only this
    		// load.
    		features = new Vector(); // use generic type Feature
    		inCallFeature=false;
            dndEnabled=false;
    		while(true)
    		{
    			//read a line
    			String line="";
    			// read() returns -1 at end of stream, and casting it to char gives 0xFFFF, which
    			// is used as the end marker. A last line not ended by a newline is therefore never
    			// parsed.
    			char ch=(char)0xFFFF;
    			do
    			{
    				ch=(char)is.read();
    				if(ch!='\n')
    					line+=ch;
    			}
    			while(ch!=0xFFFF && ch!='\n'); //FIXME: Use better constant
    			
    			//parse a line
    			if(ch==0xFFFF)
    				break;
    			
    			//check if we are on a dtmf list tag
    			if("# DTMFLIST".compareTo(line.trim())==0 && inList==true)
    			 break;
    			
    			if(inList==true)
    			{
    				// Runs before the opening check below, so the header line itself is never
    				// parsed as a feature.
    				Feature feature = Feature.createFromDtmfConfigRow(line, features);
                    AppUtils.trace();
                    // add the feature only if the feature is active
    				if (feature.isActivated()) {
    					features.addElement(feature);
    					if (AppUtils.isInCallFeatureId(feature.getCommandId())) {
    						inCallFeature = true;
    						// When several in-call features are active, the last one read sets
    						// lcrStatusKey.
    						MCClient.lcrStatusKey = feature.getCommandId();
    					} else if (AppUtils.isOutCallFeatureId(feature.getCommandId())) {  						
    						dndEnabled=true;
    					}
    				} else {
    					AppUtils.log(LOG_TAG, "Feature " + feature.getDisplayName() + " is not active => ignore", LogLevel.INFO);
    				}
    			}
    			//toggle inlist flag
    			if("# DTMFLIST".compareTo(line.trim())==0 && inList==false)
    			{
    				inList=true;
    			}
    		}
            
    		try {
				// The DND state sent is true only if at least one active out-call feature was
				// read.
				MCClient.getInstance().sendRegistrationMessage(dndEnabled);
			} catch (Exception e) {
				AppUtils.logException(LOG_TAG, "Exception happens when try to update the DND toggle: ", e); 
			}
    		
    		AppUtils.trace();
    		AppUtils.trace();
    		
            //add Status feature 109
    		if(!AppUtils.isLimitedFunctionality() && !AppUtils.isHotspotMode() ) {
    			// The Status row is appended only when a lookup for id 109 returns a command id
    			// other than -1.
    			if( Feature.findByCommandId(109L, FeatureManager.features).getCommandId() != -1 ) {
    				features.addElement(Feature.createFromDtmfConfigRow("Status,4,109,1,0,-1,-,0,,,", features));
    			}
    		}
    		
    		AppUtils.trace();
            //add Handover feature 01
    		features.addElement( Feature.createFromDtmfConfigRow("Handover,01,01,1,11000001,0,-,0,FDial:Dial,", features) );
    			
    		//add Simswitch
    		if(ClientSettings.isSimSwitchActive()) {
    			AppUtils.trace();
    			features.addElement(Feature.createFromDtmfConfigRow("SIM Switch,03,03,1,0,1,-,0,Perform SIM Switch,", features));
    		}

		    AppUtils.log(LOG_TAG, "Raw Features added", LogLevel.DEBUG);	


    		//feature table loaded
            featuresLoaded = true;	
    		
    	} catch(Exception e) {
    		AppUtils.logException(LOG_TAG,e);
    	} finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AppUtils.log(LOG_TAG,
                                    "init(): Exception when closing stream: "
                                            + e.toString(), LogLevel.DEBUG);
                }
            }
        }
    }

	public static void downloadFeatures(Context context, boolean showMessages) {
		
		// Runs on the calling thread, so it must not be called from the UI thread because it
		// downloads over the network.
		fetchFeatures(context, showMessages, null, null, null);
	}

	public static void downloadFeaturesAsync(Context context,
			boolean showMessages, String url, AlertListener listener,
			String callthrough) {
		
        AppUtils.log(LOG_TAG, "downloadFeaturesAsync..... ", LogLevel.DEBUG);

		// Each call starts a new thread. Concurrent calls are not coalesced.
		new FeatureDownloadThread(context, showMessages, 
								  url, listener, callthrough).start();
	}
	
	public static boolean getDndEnabled() {
		return dndEnabled;
	}
	
	private static boolean hasInCallFeature() {
		return inCallFeature;
	}
	
	/**
	 * Tests an integer using one of the following parameter values:
	 *   0 - b <= a
	 *   1 - b >= a
	 *   2 - b == a
	 * 
	 * @param op one of the above integer values to pick comparison operator
	 * @param a the limit to compare against
	 * @param b the value to test
	 * @return the truth of b OP a
	 * @throws IllegalArgumentException if op is not 0, 1 or 2
	 */
	private static boolean compareWithOp(int op, int a, int b) {
		boolean result = true;
		
		switch( op ) {
		case OP_EQUAL:
			if( b != a) {
				result = false;
			}
			break;
		case OP_GREATER_OR_EQUAL:
			if( b < a ) {
				result = false;
			}
			break;
		case OP_LESS_OR_EQUAL:
			if( b > a ) {
				result = false;
			}
			break;
		default:
			throw new IllegalArgumentException("Invalid comparison function: " +
										op);
		}
		return result;
	}
	
	/** Check the value of the feature for current call parameters
	 * 
     * @param featureCode the code from the Feature class
     * @param callSeconds number of seconds in current call 
     * @param callParties number of parties on current call
     * @return boolean
     */
    public static boolean matchesFeatureCode(String featureCode, int callSeconds, int callParties) {
        // Code layout after padding to 8 chars is: digit 0 is the parties operator, digit 1 is the
        // seconds operator, hex 2-4 is the parties limit, hex 4-6 is the seconds limit, and 6-8 is
        // the in-call flag. For example, "11000001" means parties >= 0 and seconds >= 0, which is
        // always true. Padding 'X' digits parse as MAX_VALUE with the <= operator, so they never
        // restrict the match.
        boolean retVal = false;
        featureCode = padFeatureCode(featureCode);
        // Out-call codes never match. isInCall throws for a flag other than 0 or 1.
        if(isInCall(featureCode)) {
	        int op1 = toFlagValue(parseHexField(featureCode,0,1));
	        int op2 = toFlagValue(parseHexField(featureCode,1,2));
	        int val1 = parseHexField(featureCode,2,4);
	        int val2 = parseHexField(featureCode,4,6);
	        
	        if(compareWithOp(op1, val1, callParties) &&
	           compareWithOp(op2, val2, callSeconds)	) {
	        	retVal = true;
	        }
        }
        
        return retVal;
    }
	
    /** Checks to see if all features are available
     * 
     * @param featureIds the feature codes that must be present
     * @return true if all feature ids are present, false otherwise
     */
	public static boolean hasAllFeatures(long[] featureIds)
	{
		boolean retVal=true;
		
		// An empty array returns true.
		for(int i=0; i< featureIds.length; i++) {
			boolean featureFound = false;
			for (Enumeration f=features.elements(); f.hasMoreElements();) {
				Feature fObj=(Feature)f.nextElement();
				if (fObj.getCommandId()==featureIds[i])
				{
                    featureFound = true;
					break;
				}
			}
            if (!featureFound) {
                retVal = false;
                break;
            }
		}
		return retVal;
	}
	
	private static int parseHexField(String input, int start, int end)
	{
		// start and end must lie within the string. Callers pass padded codes that are at least 8
		// chars long.
		String substr = input.substring(start, end);
        // Non-hex input, such as the 'X' padding, yields Integer.MAX_VALUE instead of throwing.
        int hexValue = Integer.MAX_VALUE;
        try
        {
            hexValue = Integer.parseInt(substr, 16);
        }
        catch(NumberFormatException ex)
        {
            // no need to handle it
        }
        return hexValue;
	}

	/**
	 * Get feature name.
	 * 
	 * @param featureId  Feature Id.
	 */
	public static String getFeatureName(long featureId)
	{
		// Returns an empty string when the id is absent.
		String retVal="";
		//Return the name of the first feature with this id
		for (Enumeration f=features.elements(); f.hasMoreElements();)
		{
			Feature fObj=(Feature)f.nextElement();
			long id=fObj.getCommandId();
			if (id==featureId)
			{
				retVal=fObj.getDisplayName();
				break;
			}
		}
		
		return retVal;
	}
	
	public static boolean isUsableCode(String numberString)
	{
		boolean retVal=false;
		// A code is usable if it is a single char other than "1", or if neither of its last two
		// chars is '1'. For example, "23" is usable while "21" and "12" are not. An empty string
		// returns false.
		char[] array = (numberString.toCharArray());
		if ((numberString.length() == 1 && !numberString.equals("1")) 
				|| (numberString.length() > 1 
						&& array[array.length-1]!='1' 
						&& array[array.length-2]!='1' ) )
			{
				retVal=true;
			}
		return retVal;
	}

	public static Feature findFeature(long featureId) {
		return Feature.findByCommandId(featureId, features);
	}
	
	/** @return the first feature whose DTMF sequence is the given code, null if none */
	public static Feature findFeatureByCode(String code) {
		for (Enumeration f=features.elements(); f.hasMoreElements();) {
			Feature fObj=(Feature)f.nextElement();
			if (fObj.getDtmfSequenceString().equals(code)) {
				return fObj;
			}
		}
		return null;
	}

	/**
	 * The call-through string of feature 103 for a number dialled during a SIP call, with each
	 * '+' replaced by the configured plus replacement (DTMF has no '+').
	 */
	public static String formatPlusReplacement(String number) {
		return formatFeatureForNumber(number.replace("+", ClientSettings.getPlusReplacement()));
	}

	/**
	 * The in-call features offered on the call screen: those whose code matches the number of
	 * calls the PBX reports (active and parked), taken at the start of the call (0 seconds).
	 * Hold (101) is offered while the call is not held, Retrieve (102) while the PBX reports it
	 * held (parked, none active): the call screen's hold button applies the one offered.
	 */
	public static ArrayList getFeatures() {
		if (!featuresLoaded) {
			initFeatures(null);
		}
		ArrayList list = new ArrayList();
		int parties = FeatureCallCounter.getCurrentActive() + FeatureCallCounter.getCurrentParked();
		boolean held = FeatureCallCounter.getCurrentActive() == 0 && FeatureCallCounter.getCurrentParked() > 0;
		for (Enumeration f=features.elements(); f.hasMoreElements();) {
			Feature fObj=(Feature)f.nextElement();
			try {
				if (fObj.getCommandId() == (held ? 101 : 102)) {
					continue;
				}
				if (matchesFeatureCode(fObj.getFeatureType(), 0, parties)) {
					list.add(fObj);
				}
			} catch (IllegalStateException e) {
				AppUtils.logException(LOG_TAG, e);
			}
		}
		return list;
	}

	/** Runs an in-call feature chosen on the call screen. */
	public static void apply(Feature feature) {
		new FeaturesNavigator(AppUtils.getContext(), NavigatorType.MAIN_SCREEN_NAVIGATOR).executeFeature(feature);
	}

	public static Feature findFeatureByName(String name) {
		return Feature.findByDisplayName(name, features);
	}
	
	static void fetchFeatures(Context context, boolean showMessages, 
							  String featurescgiHost, AlertListener listener, 
							  String callthrough) {
		try {
			FeatureDownloader fd=new FeatureDownloader();
			// The callback is posted only for a non-null result. It runs later on the main thread,
			// while the download outcome is stored right away on this thread.
			DownloadResult staticResult=FeatureDownloader.download(featurescgiHost, callthrough);
			if(staticResult!=null) {
				mainHandler.
					post(new FeatureDownloadCallback(context, staticResult,
													 showMessages, listener));
					SettingsStore.setFeatureFileDownloadSuccess(SipService.getContext(), staticResult.isSuccess());
			}
		} catch(Exception e) {
			AppUtils.logException(LOG_TAG, "Exception while downloading features: ", e);
		}
	}

	public static boolean isInCall (String featureCode)
	{
		int inCallVsOutCallInt;
		boolean retVal = false;
		featureCode = padFeatureCode(featureCode);
		// A padded flag field such as "X1" is read from its last digit only. Any flag value that
		// is not 0 or 1, including non-hex, throws IllegalStateException.
		if(featureCode.charAt(6)==PAD_CHAR)
			inCallVsOutCallInt = parseHexField(featureCode,7,8);
		else
			inCallVsOutCallInt = parseHexField(featureCode,6,8);
		switch(inCallVsOutCallInt)
		{
			case 1:
				retVal = true;
				break;
			case 0:
				retVal = false;
				break;
			default:
				throw new IllegalStateException("inCallVsOutCallInt: not 0 or 1");
		}
		
		return retVal;
	}
	
	private static void addDefaultFeatures() {
		// add default features
		//add status feature
		if(!AppUtils.isLimitedFunctionality() && !AppUtils.isHotspotMode() ) {
			// Appends the same fixed rows as initFeatures and in the same order, so the two must
			// be kept in step.
			if( Feature.findByCommandId(109L, FeatureManager.features).getCommandId() != -1 ) {
			    features.addElement(Feature.createFromDtmfConfigRow("Status,4,109,1,0,-1,-,0,,,", features));
			}
		}
		AppUtils.trace();
        // Add Handover feature
		features.addElement(Feature.createFromDtmfConfigRow("Handover,01,01,1,11000001,0,-,0,FDial:Dial,", features));
		if(ClientSettings.isSimSwitchActive()) {
            AppUtils.trace();
            features.addElement(Feature.createFromDtmfConfigRow("SIM Switch,03,03,1,0,1,-,0,Perform SIM Switch,", features));
        }
	}		

	public static void downloadFeaturesInBackground(Context context,
			boolean showDialog) {
		
		FeatureManager.downloadFeaturesAsync(context, showDialog, null, null, null);

	}
	
	/** Reads the configured hidden features and converts them to feature ids.
	 * 
	 * @return the hidden feature ids, or null if none are configured
	 */
	private static int[] getHiddenFeatures() {
		int[] hiddenIds = null;
		String hideFeaturesStr = null;
		try {
			AppUtils.log(LOG_TAG, "Start getting hideFeaturesStr...........hideFeaturesStr = " + hideFeaturesStr, LogLevel.DEBUG);
			// A settings failure is treated the same as having no hidden features, which returns
			// null.
			hideFeaturesStr = ClientSettings.getAastraHideFeatures();
		} catch (Exception ex) {
			AppUtils.logException(LOG_TAG, ex);
			hideFeaturesStr = null;
		}
		AppUtils.log(LOG_TAG, "dealing with hideFeaturesStr...........hideFeaturesStr = " + hideFeaturesStr, LogLevel.DEBUG);
		if (!AppUtils.isEmpty(hideFeaturesStr)) {
			long hideFeaturesValue;
			try {
				hideFeaturesValue = Long.parseLong(hideFeaturesStr);
			} catch (Exception ex) {
				AppUtils.log(LOG_TAG, ex.toString() + " ----trying to parse " + hideFeaturesStr + " into Integer but failed", LogLevel.DEBUG);
				// An unparsable value is passed on as -1 rather than being dropped.
				hideFeaturesValue = -1L;
			}
			hiddenIds = AppUtils.toFeatureIdArray(Long.valueOf(hideFeaturesValue));
		}
		return hiddenIds;
	}
	
	private static int getFirstOperator(String featureCode) {
		return toFlagValue(parseHexField(featureCode, 0, 1));
	}
	
	private static int getSecondOperator(String featureCode) {
		return toFlagValue(parseHexField(featureCode, 1, 2));
	}
	
	/** This function pads the feature codes with Xs.
	 * 
	 * @param featcodes 'dtmfSequenceString' from Feature class
	 * @return padded string
	 */
    private static String padFeatureCode(String featcodes) {
        // Left-pads the code with 'X' to 8 chars. For example, "1" becomes "XXXXXXX1". Codes of 8
        // or more chars are returned unchanged.
        if (featcodes.length() < 8) {
            int nrPad = 8 - featcodes.length();
            StringBuffer newFeacodes= new StringBuffer();
            for (int j=0;j<nrPad;j++)
                newFeacodes.append(PAD_CHAR);
            
            newFeacodes.append(featcodes);
            featcodes = newFeacodes.toString();
        }
        return featcodes;
    }
}
