/*
 * Converts presence codes into presence states 1 to 5, and presence states into display texts from
 * string-array resources. Each method picks one of three branches: the AMC branch first, then
 * basic presence, then the full five-state mapping. PresenceIcons and PresenceManager pass codes
 * through toSipState.
 */
package com.jalreto.mcclient.events;

import android.content.Context;

import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;


/** Maps presence codes to presence states and presence state texts. */
public final class PresenceMapper {
	
	/**
	 *  Converts a presence code to a presence state.
	 */
	public static int toSipState(int sourceState) {
		// In AMC mode, code 0 gives online (1), 1 gives busy (2), and any other code gives 3.
		if(AppUtils.isAmc()) {
			switch (sourceState) {
			case 0 : return 1;
			case 1 : return 2;
			case 2 : 
			default: return 3;
			}
		} else if (AppUtils.isBasicPresence()) {
			// With basic presence only code 0 is online; every other code maps to 3.
			switch (sourceState) {
			case 0 : return 1;
			case 1 : 
			default: return 3;
			}
		} else {
			// Codes 0 to 3 map to states 1 to 4, and anything else to 5; for example, code 2 gives
			// 3.
			switch (sourceState) {
			case 0 : return 1;
			case 1 : return 2;
			case 2 : return 3;
			case 3 : return 4;
			default: return 5;
			}
		}
	}
	
	
	/**
	 * Returns presence state text defined in resources, empty if not available.
	 * */
	public static String getStateText(Context ctx, int sipState) {
		if (ctx == null) {
			return "";
		}
		String[] statusesStrings = null;
		// Any exception while reading resources leaves the array null, so an empty text is
		// returned.
		try {
			if (AppUtils.isBasicPresence()) {
				statusesStrings = ctx.getResources().getStringArray(R.array.presence_telecom_italia_states);
			}
			else {
				statusesStrings = ctx.getResources().getStringArray(AppUtils.isAmc()?R.array.presence_amc_states:R.array.presence_states);
			}
			
		} catch (Exception e) {}
		if (statusesStrings == null) {
			return "";
		}
		
		String activityText;
		if (AppUtils.isAmc()) {
			// This branch reads indexes 0 to 2, so the AMC array needs at least three entries.
			switch (sipState) {
			case 1:
				activityText = statusesStrings [0]; break;
			case 2:
				activityText = statusesStrings [1]; break;
			default:
				activityText = statusesStrings [2]; break;
			}
		} else if (AppUtils.isBasicPresence()) {
			switch (sipState) {
			case 1:
				activityText = statusesStrings [0]; break;
			default:
				activityText = statusesStrings [1]; break;
			}
		} else {
			// State 5 and any unknown state share index 4.
			switch (sipState) {
			case 1:
				activityText = statusesStrings [0]; break;
			case 2:
				activityText = statusesStrings [1]; break;
			case 3:
				activityText = statusesStrings [2]; break;
			case 4:
				activityText = statusesStrings [3]; break;
			default:
				activityText = statusesStrings [4]; break;
			}
		}
		
		return activityText;
	}
	
	
}
