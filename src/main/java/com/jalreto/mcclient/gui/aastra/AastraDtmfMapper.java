package com.jalreto.mcclient.gui.aastra;

import android.content.Context;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.util.AppUtils;
import com.jalreto.util.DtmfSequenceMapper;
import com.jalreto.util.LogLevel;

/**
 * DtmfSequenceMapper implementation for Aastra features.
 */
public final class AastraDtmfMapper implements DtmfSequenceMapper {

    private final String logTag = "AastraDtmfMapper";

    public AastraDtmfMapper(Context ctx) {
        mContext = ctx;
    }

    private Context getContext() {
        return mContext;
    }

    private final Context mContext;

    private final String DTMF_MAPPING_INBAND = "DTMF_MAPPING_INBAND";

    /**
     * Adds the PBX exchange code to the given number if it is at least as long as the
     * configured minimum external number length.
     * 
     * @param number the number to dial
     * 
     * @return Returns either the modifed number or the same number.
     */
    @Override
    public final String applyPrefix(String number){
    	
    	// Stays empty when the setting cannot be read, which skips the exchange code entirely.
    	String localmin = "";
    	// Numbers that start with '+', '*' or '#' are returned untouched, so neither the length
    	// check nor the exchange code applies to them.
    	if (number.startsWith("+") || number.startsWith("*") || number.startsWith("#")) {
    		return number;
    	}
    	try {
			localmin = ClientSettings.getAastraMinExternalLength();
		} catch (Exception e) {
			AppUtils.log(logTag, "NO valid MinimumExternalNumberLength found", LogLevel.ERROR);
			AppUtils.logException(logTag, e);	
		}
		if (!AppUtils.isEmpty(localmin)) {
			int length = 0;
			try {
				// A non-numeric value leaves length at 0, and a length of 0 turns the exchange
				// code off.
				length = Integer.parseInt(localmin);
			} catch (Exception e) {
				AppUtils.log(logTag, " invalid non-numeric stored value for min ext. number length: " + localmin,
						LogLevel.ERROR);
				AppUtils.logException(logTag, e);	
			}
			// The prefix is added only when the number has at least the minimum length, e.g.
			// minimum 5 and "12345" gets it but "1234" does not.
			if (length != 0 && number.length() >= length) {
				try {
					// If the code cannot be read, number keeps its earlier value and is returned
					// unchanged.
					number = ClientSettings.getAastraExchangeBusinessCode() + number;
				} catch (Exception e) {
					AppUtils.log(logTag, "NO valid PBXExchangeBuisnessCode value ", LogLevel.ERROR);
					AppUtils.logException(logTag, e);	
				}
			}
		}
    	return number;
    }

	/**
	 * Replaces each plus ('+') character in the number with the PBX exchange business
	 * code followed by the international access code, or with "00" if both are empty.
	 */
	@Override
	public final String map(String number, String stringHeader){
		//let's see if the number has a plus; if so replace
		if(number.indexOf('+') !=-1){
			// The replacement is business code followed by international access code; if reading
			// fails part way, whatever was appended so far is used.
			StringBuffer replaceName = new StringBuffer();
			//construct the replacement String
			try {
				replaceName.append(ClientSettings.getAastraExchangeBusinessCode());
				replaceName.append(ClientSettings.getAastraInternationalAccessCode());
			} catch (Exception e) {
				AppUtils.logException(logTag, e);	
			}
			AppUtils.log(logTag, "length of replace is ? " + replaceName.length(), LogLevel.INFO);
			// Falls back to "00" only when both codes give an empty result.
			if(AppUtils.isEmpty(replaceName.toString())){
				replaceName.append("00");
			}
			//get number and iterate over it
			StringBuffer newNum = new StringBuffer();
			char[] cArray = number.toCharArray();
			// Every '+' is replaced, not only a leading one, e.g. "+49+1" with replacement "00"
			// becomes "0049001".
			for(int i=0; i< cArray.length; i++){
				char c = cArray[i];
				if(c == '+'){
					newNum.append(replaceName.toString());
				} else {
					newNum.append(c);
				}
			}
			number = newNum.toString();
		}
		return number;
	}

	/**
     * Builds the dial sequence for Aastra. The destination number first gets the exchange
     * code and the plus replacement; with auto login it is returned as it is, otherwise the
     * login prefix is put in front:
     * 
     * <p> 
     * 
     * userCallNumber + "*" + pin + "%23" + outDialString
     * 
     * @param destinationNumber the number to dial
     * 
     * @return the dial sequence
     */
	@Override
	public final String applySuffix(String destinationNumber) {
		// The exchange code is checked first, so a number that starts with '+' skips it and only
		// gets the plus replacement below.
		destinationNumber = applyPrefix(destinationNumber);
		// Make sure the plus is set appropriately
		destinationNumber = map(destinationNumber, DTMF_MAPPING_INBAND);

		boolean autologin = false;
		try {
			autologin = ClientSettings.isAastraAutoLogin();
		} catch (Exception e1) {
			AppUtils.log(logTag, "NO Valid value for AastraAutoLogin", LogLevel.ERROR);
			AppUtils.logException(logTag, e1);
		}

		// With auto login the number goes out with no login prefix.
		if (autologin) {
			return destinationNumber;
		}

		StringBuffer loginString = new StringBuffer();
		String stringPart;
		try {
			stringPart = ClientSettings.getAastraUserCallNumber();
			if (AppUtils.isEmpty(stringPart)) {
				AppUtils.log(logTag, "Invalid User Call Number : " + stringPart, LogLevel.ERROR);
			} else {
				loginString.append(stringPart);
			}
		} catch (Exception e2) {
			AppUtils.log(logTag, "Invalid User Call Number : ", LogLevel.ERROR);
			AppUtils.logException(logTag, e2);
		}
		// The '*' separator is always added, even when the call number is missing, so the sequence
		// keeps its shape.
		loginString.append("*");
		// Add PIN:
		try {
			stringPart = ClientSettings.getAastraPin();
			if (AppUtils.isEmpty(stringPart)) {
				AppUtils.log(logTag, "Invalid Pin :" + stringPart, LogLevel.ERROR);
			} else {
				// Add PIN as a substring here;
				loginString.append(stringPart);
			}
		} catch (Exception e) {
			AppUtils.log(logTag, "Invalid Pin :", LogLevel.ERROR);
			AppUtils.logException(logTag, e);
		}
		// "%23" is the URL-encoded '#' that ends the PIN; it is added even when the PIN is
		// missing.
		loginString.append("%23");
		loginString.append(destinationNumber);
		return loginString.toString();
	}

}// end class AastraDtmfMapper
