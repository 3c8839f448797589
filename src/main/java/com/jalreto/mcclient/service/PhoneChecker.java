/*
 * Checks a dialled number against three lists. The client's own service numbers from
 * ClientSettings are matched by prefix, emergency numbers exactly, and stored exception numbers
 * exactly but ignoring case. Each check rebuilds its list from settings on every call, so changed
 * settings apply at once.
 */
package com.jalreto.mcclient.service;

import com.jalreto.phone.emergency.data.EmergencyNumbers;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.settings.ExceptionNumbers;
import com.jalreto.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class check phone number
 */
public final class PhoneChecker {

    /**
     * method to check white call number
     * 
     * @param callNumber number to check
     * @return false if the number starts with one of the white numbers
     */
    public static boolean isAllowedCallNumber(String callNumber) {
        // Returns false when callNumber begins with the feature access, call-through or IMS WLAN
        // number. For example, a call-through number 0800 rejects 08001234. Empty entries are
        // skipped and an empty callNumber matches nothing, so it is allowed (true).
        ArrayList<String> whiteNumbers = new ArrayList<String>(5);
        whiteNumbers.add(ClientSettings.getFeatureAccessNumber());
        whiteNumbers.add(ClientSettings.getCallThroughNumber());
        whiteNumbers.add(ClientSettings.getImsWlanNumber());
        Iterator<String> iter = whiteNumbers.iterator();
        while (iter.hasNext()) {
            String number = iter.next();
            Logger.debug("PhoneChecker", "isAbortCallPhoneNumber:::" + number);
            if ((!AppUtils.isEmpty(number)) && (!AppUtils.isEmpty(callNumber))) {
                if (callNumber.startsWith(number)) {
                    return false; // it is white number
                }
            }

        }
        return true;
    }

    /**
     * It checks if number is a emergency number
     * 
     * @param number number to check
     * @return true if the number is an emergency number
     */
    public static boolean isEmergencyCallNumber(String number) {
        boolean result = false;
        String[] usedEmergencyNumers = EmergencyNumbers.getNumbers();
        
        if (usedEmergencyNumers != null) {
            for (String s : usedEmergencyNumers) {
                // Matching is exact, with no prefix or normalisation. A null number never matches
                // because equals(null) is false.
                if (s.equals(number)) {
                    Logger.log("PhoneChecker", "isEmergencyCallNumber " + number);
                    return true;
                }
            }
        }

        return result;
    }

    /**
     * Checks if the number is one of the reserved exception numbers
     * 
     * @param phoneNumber number to check
     * @return true if the number is reserved
     */

    private static boolean isReservedNumber(String phoneNumber) {
        boolean result = false;
        ArrayList<String> reservedNumbers =
                (ArrayList<String>) ExceptionNumbers.loadNumbers();
        Iterator<String> iter = reservedNumbers.iterator();
        while (iter.hasNext()) {
            String number = iter.next();
            Logger.debug("PhoneChecker", "added " + number + "to reserved numbers");

            if ((!AppUtils.isEmpty(number)) && (!AppUtils.isEmpty(phoneNumber))) {
                // Case is ignored, so entries containing letters match in either case. Empty
                // values on either side are skipped.
                if (phoneNumber.equalsIgnoreCase(number)) {
                    return true;
                }
            }
        }
        return result;
    }
}
