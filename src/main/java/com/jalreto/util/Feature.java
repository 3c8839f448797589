/*
 * Represents one DTMF-driven feature parsed from a comma-separated DTMF_CONFIG row and linked to a
 * parent feature by command ID, so features form trees whose roots are their own parent.
 * createFromDtmfConfigRow builds each instance and resolves its parent against the features
 * already parsed, so parents must appear earlier in the vector than their children. The static
 * finders then search such a vector by command ID, display name or parent. getDtmfSequenceString
 * joins the stored tokens into a dialable string, expanding the ALARMNUMBER and VOICEMAILNUMBER
 * placeholders from ClientSettings.
 */
package com.jalreto.util;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.Logger;

import java.util.Iterator;
import java.util.Vector;

/**
 * Defines a single feature.
 *
 */
public final class Feature
{

	private static final String TAG = "FmcFeature";
	
	private static final int SEQUENCE_SINGLE = 0;
	
	private static final int SEQUENCE_PREFIXED = 1;
	
	private static final int SEQUENCE_SUFFIXED = 2;
	
	/**
	 * Raw tokens from field 8 onward, kept unexpanded so the has...Number and has...Format checks
	 * can look for placeholder tokens by exact match.
	 */
	private final Vector dtmfSequence = new Vector();
	
	private boolean activated;
	
	private Vector relatedFeatures = new Vector();
	
	private long commandId;
	
	private long parentCommandId;
	
	private String displayName;
	
	private String info;
	
	private String featureType;
	
	/**
	 * Parsed from field 5; stays 0 when that field is empty or not a number, and is -1 only for
	 * instances from createEmpty.
	 */
	private int terminatedFlag;
	
	private int sequenceType;
	
	/**
	 * Never set true in this class, so the missing-parent warning and the per-token debug output
	 * stay off.
	 */
	private static boolean debugEnabled = false;

	private Feature parent;

	private String label;

	private Feature() {
		
	}
	
	/**
	 * Helper for getting a feature given a specified feature command ID.
	 * 
	 * @param commandId command id of feature that one wants to get
	 * @param features features
	 */
	public static Feature findByCommandId(long commandId, Vector features)
	{
		// Linear scan returning the first match; when none matches it returns a fresh empty
		// feature with command ID -1 rather than null, unlike findByDisplayName.
		Feature f;
		for (int i = 0; i < features.size(); i++) 
		{
			f = (Feature) features.elementAt(i);
			if (f.commandId == commandId) 
			{
				return f;
			}
		}
		
		return createEmpty();
	}

	/**
	 * Helper for getting a feature given a specified display name.
	 * 
	 */
	public static Feature findByDisplayName(String displayName, Vector features)
	{
		Feature temp;

		if (features != null) 
		{
			Iterator it = features.iterator();

			while (it.hasNext()) 
			{
				temp = (Feature) it.next();
				if (temp.displayName.equals(displayName))
				{
					return temp;
				}
			}
		}
		
		return null;
	}

	//find the children of a particular parent feature
	public static Vector findChildren(Feature feature, Vector features)
	{
		// A root feature is its own parent, so the commandId inequality keeps a root from being
		// listed as its own child.
		Vector children = new Vector();
		Iterator it = features.iterator();

		while (it.hasNext()) 
		{
			Feature temp = (Feature) it.next();
			if ((temp.commandId != feature.commandId) && (temp.parent.commandId == feature.commandId)) 
			{
				children.addElement(temp);
			}
		}
		
		return children;
	}

	/**
	 * Helper for creating a Feature object given a previously 
	 * stored DTMF_CONFIG string.
	 * 
	 * @param configString string representation of a feature
	 * @param features all features read from DTMF_CONFIG
	 * 
	 * @return the Feature instance
	 */
	public static Feature createFromDtmfConfigRow(String configString, Vector features) 
	{		
		Feature feature = new Feature();

		// Field layout: 0 display name, 1 command ID, 2 parent command ID, 3 activated flag, 4
		// feature type, 5 terminated flag, 7 sequence type, 8 info and first DTMF token; field 6
		// is not read. For example "Transfer,12,10,1,CF,0,,0,*21*" gives command ID 12 with parent
		// 10, activated, type CF, flag 0, a single sequence, and info and sequence both "*21*".
		// String.split drops trailing empty fields, so the length counts only up to the last
		// non-empty one.
		String strings[] = configString.split(",");
		if (strings.length < 5) 
		{
			throw new IllegalArgumentException("Not enough parameters");
		}
		
		if (isNullOrEmpty(strings[0])) {
			throw new IllegalArgumentException("Missing displayname");
		} else {
			feature.displayName = strings[0];
		}
		
		if (isNullOrEmpty(strings[1])) {
			throw new IllegalArgumentException("Missing command ID");
		} else {
			feature.commandId = Long.parseLong(strings[1].trim());
		}
		
		long parentCommandId = -1;
		if (isNullOrEmpty(strings[2])) {
			throw new IllegalArgumentException("Missing parent command ID");
		} else {
			parentCommandId = Long.parseLong(strings[2].trim());
			feature.parentCommandId = parentCommandId;
		}
		
		//locate parent feature
		Feature parentFeature = null;
		// A parent ID equal to the feature's own ID marks a root; otherwise the parent is taken
		// from the features parsed so far and stays null if it is not found there.
		if (parentCommandId != feature.commandId) 
		{
			Iterator it = features.iterator();

			while (it.hasNext()) 
			{
				Feature temp = (Feature) it.next();
				if (temp.commandId == parentCommandId) 
				{			
					parentFeature = temp;
					break;
				}
			}
			
			if ((parentFeature == null) && debugEnabled) 
			{
				Logger.warn(TAG, "Could not find parent feature with command id: "+ parentCommandId);
			}				
			
			feature.parent = parentFeature;
		} 
		else 
		{
			feature.parent = feature;
		}
		
		if (isNullOrEmpty(strings[3]))
		{
			throw new IllegalArgumentException("Missing feature activation info");
		} else {
			try {
				int activated = Integer.parseInt(strings[3].trim());
				// Any value other than 1 means not activated; an unparsable value is logged and
				// leaves the default false.
				feature.activated = (activated == 1); // 1 means true
			} catch (NumberFormatException e) {
				Logger.warn(TAG, "createFromDtmfConfigRow(): " +
						"Exception while reading \"Activated\" flag for command id " + feature.commandId +
						": " + e.toString());
			}	
		}
		
		if (isNullOrEmpty(strings[4])){
			throw new IllegalArgumentException("Missing feature type");
		} else {
			feature.featureType = strings[4];
		}

		if (!isNullOrEmpty(strings[5])){	
			String strFlagValue = strings[5];
			try {
				feature.terminatedFlag = Integer.parseInt(strFlagValue.trim());
			} catch (NumberFormatException e) {
				Logger.warn(TAG, "createFromDtmfConfigRow(): " +
						"Exception while reading \"isTerminatedFeature\" flag for command id " + feature.commandId +
						": " + e.toString());
			}	
		}

		AppUtils.trace();
		
		if (isNullOrEmpty(strings[7])) {
			throw new IllegalArgumentException("Missing sequence type");
		} else {
			String sequenceType = strings[7].trim();
			// Accepts only 0 (single), 1 (prefixed) or 2 (suffixed); anything else throws, and a
			// non-numeric value throws NumberFormatException from parseInt.
			if (Integer.parseInt(sequenceType) == SEQUENCE_SINGLE) {
				feature.sequenceType = SEQUENCE_SINGLE;
			} else if (Integer.parseInt(sequenceType) == SEQUENCE_PREFIXED) {
				feature.sequenceType = SEQUENCE_PREFIXED;
			} else if (Integer.parseInt(sequenceType) == SEQUENCE_SUFFIXED) {
				feature.sequenceType = SEQUENCE_SUFFIXED;
			} else {
				throw new IllegalArgumentException("Invalid sequence type: " + sequenceType);
			}
		}
		
		// Field 8 serves both as info and as the first DTMF token collected below; tokens are
		// taken from consecutive non-empty fields starting at index 8, stopping at the first empty
		// field or at index 99.
		try {
			if ((strings.length >= 9) && (!isNullOrEmpty(strings[8]))) 
			{
				feature.info = strings[8].trim();
			} else 
			{	
				feature.info = "";
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		
		// fill the DTMF sequence vector
		for (int i = 8; i < 100 && strings.length >= i+1 &&!isNullOrEmpty(strings[i]); i++) 
		{
			feature.dtmfSequence.addElement(strings[i]);
		}
		
		return feature;
	}
	
	private static boolean isNullOrEmpty(String s) 
	{
		return ((s == null) || (s.length() == 0));		
	}
	
	/**
	 * Create an empty Feature object
	 * @return the Feature instance
	 */
	private static Feature createEmpty() 
	{
		Feature feature = new Feature();
		feature.activated = false;
		feature.relatedFeatures = null;
		feature.commandId = -1;
		feature.displayName = "";
		feature.info = "";
		feature.featureType = "";
		feature.label = "";
		feature.sequenceType = -1;
		feature.terminatedFlag = -1;
		return feature;
	}

	/**
	 * Find root parent.
	 * @return the parent feature
	 */
	private Feature findRootFeature() 
	{
		Feature f = this;
		// Follows parent links for at most 100 steps and throws IllegalStateException if no
		// self-parented feature is reached, which also ends a chain of parents that never closes
		// on a root.
		for (int i = 0; i < 100; i++) 
		{
			if (f.isRoot())
			{
				return f;
			}
			
			f = f.parent;
		}
		
		throw new IllegalStateException("Could not find root parent");
	}	

	/**
	 * Get a previously set ID.
	 * @return the id
	 */
	public long getCommandId() 
	{
		return commandId;
	}

	public long getParentCommandId() 
	{
		return parentCommandId;
	}
	public Feature getParent(){
		return parent;
	}
	/**
	 * Get vector of related features.
	 */
	public Vector getRelatedFeatures() 
	{
		return relatedFeatures;
	}

	public String getDisplayName() 
	{
		return displayName;
	}

	public String getFeatureType() 
	{
		return featureType;
	}

	/**
	 * Specifies whether the feature sequence is suffixed.
	 */
	public boolean isSequenceSuffixed() 
	{
		return (this.sequenceType == SEQUENCE_SUFFIXED);
	}

	/**
	 * Specifies whether the feature sequence is prefixed.
	 */
	public boolean isSequencePrefixed() 
	{
		return (this.sequenceType == SEQUENCE_PREFIXED);
	}

	/**
	 * Returns concatenation of all DTMF signals that comprise feature.
	 * 
	 */
	public String getDtmfSequenceString() 
	{
		// An empty token list logs an error and yields an empty string instead of throwing.
		if (this.dtmfSequence.isEmpty()) 
		{
			AppUtils.log(TAG, "getDtmfSeq(): No DTMF sequence found for feature \""+ this.displayName + "\"", LogLevel.ERROR);
			return "";
		}
		Logger.debug(TAG, "mDtmfSequence: " + this.dtmfSequence);
		int count = -1;
		String dtmfSeq = "";
		String convertString = "";
		Iterator it = this.dtmfSequence.iterator();
		
		while (it.hasNext()) 
		{
			String s = (String) it.next();
			count++;
			// Placeholder tokens are matched case-insensitively and replaced by configured
			// numbers; every other token is trimmed and appended as is. For example, tokens
			// "*21*", "VOICEMAILNUMBER" and "#" with voice mail number 1234 give "*21*1234#".
			if (s.equalsIgnoreCase("ALARMNUMBER")) {
				try {
					convertString = ClientSettings.getAlarmNumber();
				} catch (Exception e) {
					Logger.debug(TAG, "ALARMNUMBER:error[" + convertString + "]");
				}
			} else if (s.equalsIgnoreCase("VOICEMAILNUMBER")) {
				String voiceMailNumber;
				try {
					AppUtils.trace();
					
					voiceMailNumber = ClientSettings.getVoiceMailNumber();
				} catch (Exception e) {
					AppUtils.log(Feature.TAG, "Error retrieving voice mail number", LogLevel.ERROR);
					AppUtils.logException(Feature.TAG, e);
					// A failed voice mail lookup skips only this token, so the rest of the
					// sequence is still built.
					continue;
				}
				
				// A missing number is reported through onVoiceMailNumberMissing and the token is
				// dropped from the result.
				if (AppUtils.isEmpty(voiceMailNumber)) {
					AppUtils.onVoiceMailNumberMissing();
					
					AppUtils.log(Feature.TAG, "No Voice Mail no. is configured.", LogLevel.ERROR);
					continue;
				}
				AppUtils.log(Feature.TAG, "Voice Mail number retrieved = " + voiceMailNumber, LogLevel.DEBUG);
				convertString = voiceMailNumber;
			} else
				convertString = s.trim();
			dtmfSeq = dtmfSeq + convertString;
			if (debugEnabled)
				Logger.debug(Feature.TAG,"mDtmfSequence[" + count + "]" + s + "dtmf: " + dtmfSeq);
		}
		
		return dtmfSeq;
	}

	public boolean hasVoiceMailNumber() 
	{
		return this.dtmfSequence.contains("VOICEMAILNUMBER");
	}

	public boolean hasFastForwardNumber() 
	{
		return this.dtmfSequence.contains("FASTFORWARDNUMBER");
	}

	public boolean hasDeskNumber() 
	{
		return this.dtmfSequence.contains("DESKNUMBER");
	}

	public boolean hasTakeNumber() 
	{
		return this.dtmfSequence.contains("TAKENUMBER");
	}

	public boolean hasTimeFormat() 
	{
		return this.dtmfSequence.contains("TIME") || this.dtmfSequence.contains("TIMEHHMM");
	}

	public boolean hasTimeMmHhFormat() 
	{
		return this.dtmfSequence.contains("TIMEMMHH");
	}

	public boolean hasDateFormat() 
	{
		return this.dtmfSequence.contains("DATE") || this.dtmfSequence.contains("DATEMMDD");
	}

	public boolean hasDateDdMmFormat() 
	{
		return this.dtmfSequence.contains("DATEDDMM");
	}

	public boolean isActivated() 
	{
		return activated;
	}
	
	private String getInfo() {
		return this.info;
	}
	
	private boolean isSingleSequence() {
		return this.sequenceType == SEQUENCE_SINGLE;
	}
	
	private String getLabel() {
		return label;
	}

	
	public boolean isRoot() 
	{
		boolean result = false;
		try
		{
			// A null parent raises an exception that is logged here, so such a feature counts as
			// not a root.
			result = (this.commandId == this.parent.commandId); // root if it is its own parent
		} 
		catch (Exception e)
		{
			AppUtils.logException(TAG, e);
		}
		return result;
	}

	
	public int getTerminatedFlag (){
		// Returns the parsed flag only when FeatureManager accepts the feature type as usable;
		// otherwise returns -1.
		return isSupportedType() ? terminatedFlag : -1;
	}

	private boolean isSupportedType() 
	{
		Logger.debug(Feature.TAG, "mFeatureType: " + this.featureType);
		
		return FeatureManager.isUsableCode(this.featureType);
	}

}
