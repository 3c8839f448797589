package com.jalreto.mcclient.events;

import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

/**
 * Presence states are mapped to icons.
 */

public final class PresenceIcons {

	/**
	 * @return drawable for the online state.
	 */
	public static int getOnlineIcon() {
		return AppUtils.isAmc() ? R.drawable.presence_amc_online : R.drawable.presence_online;
	}
	
	/**
	 * @param sipState presence state
	 */
	public static int getIconForState(int sipState) {
		int icon;
		switch (sipState) {
		// States outside 1 to 5, including 0 (unknown), get the unknown icon.
		case 1:
			icon = getOnlineIcon();
			break;
		case 2:
			icon = getBusyIcon();
			break;
		case 3:
			icon = getDndIcon();
			break;
		case 4:
			icon = getUnavailableIcon();
			break;				
		case 5:
			icon = getOfflineIcon();
			break;
		default:
			icon = getUnknownIcon();
		}
		return icon;
	}
	
	/**
	 * @return drawable for the busy state.
	 */
	public static int getBusyIcon() {
		// In the non-AMC variant, busy shows the away drawable.
		return AppUtils.isAmc() ? R.drawable.presence_amc_busy : R.drawable.presence_away;
	}
	
	/** 
	 * @return drawable for the state mapped from the given presence code. */
	private static int getIconForCode(int code) {
		return getIconForState(PresenceMapper.toSipState(code));
	}

	
	/** @return drawable for the do-not-disturb state. */
	public static int getDndIcon()	{
		// In the AMC variant, do not disturb shares the unavailable drawable, and unavailable
		// shares busy, so AMC users cannot tell those states apart by icon.
		return AppUtils.isAmc()? R.drawable.presence_amc_unavailable : R.drawable.presence_dnd;
	}
	
	/** @return drawable for the unavailable state. */
	public static int getUnavailableIcon() {
		return AppUtils.isAmc() ? R.drawable.presence_amc_busy : R.drawable.presence_unavailable;
	}
	
	/** @return drawable for the offline state. */
	public static int getOfflineIcon()	{
		return AppUtils.isAmc()? R.drawable.presence_amc_offline : R.drawable.presence_offline;
	}

	/** 
	 * @return drawable for an unknown state. 
	 * */
	private static int getUnknownIcon() {
		// In the AMC variant, unknown looks the same as offline.
		return AppUtils.isAmc() ? R.drawable.presence_amc_offline : R.drawable.presence_unknown;
	}

	
}
