/*
 * Handles call reverse requests delivered as alert data: processRequest parses the data, accepts
 * exactly one alert of type "CallReverse", resolves a display name and number for it, and hands
 * both to SipService.onCallReverseRequest. isCallReverseAllowed gates the feature on settings,
 * roaming, an active VoIP call and a configured number. startCallReverse dials the configured
 * number as a cellular call through the SipService singleton, and stopCallReverse reports the call
 * as completed through it. The class holds no state: every member is static and the private
 * constructor blocks instantiation.
 */
package com.jalreto.util;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.callstatus.Alert;
import com.jalreto.mcclient.service.callstatus.AlertParser;
import com.jalreto.mcclient.sip.NetworkMonitor;
import com.jalreto.mcclient.sip.SipUtil;

import java.util.List;

public final class CallReverseHandler {
	private static final String TAG = "FmcCallReverseHandler";

	private CallReverseHandler() {}

	private static void startCallReverse() {
		SipService sipService = SipService.getInstance();
			
		sipService.doStartCellularCall(ClientSettings.getCallReverseNumber(), false, true);
		
	}

	private static void stopCallReverse() {
		SipService.getInstance().onCallCompletedNotify();
	}

	/**
	 * Checks run in order and only the first failing one is logged; for example, a roaming phone
	 * with call reverse disabled logs only the disabled message. Returns true only when all four
	 * checks pass.
	 */
	private static boolean isCallReverseAllowed() 
	{
		boolean isAllowed = true;
		if (!ClientSettings.isCallReverseEnabled()) 
		{
			AppUtils.log(TAG, "Call reverse disabled, no call reverse", LogLevel.INFO);
			isAllowed = false;
		} 
		else if (NetworkMonitor.isRoaming()) 
		{
			AppUtils.log(TAG, "Phone is in roaming state, no call reverse", LogLevel.INFO);
			isAllowed = false;
		} 
		else if (SipUtil.isCallActiveOrIncoming()) 
		{
			AppUtils.log(TAG, "VoIP call currently ongoing, no call reverse", LogLevel.INFO);
			isAllowed = false;
		} 
		else if (AppUtils.isEmpty(ClientSettings.getCallReverseNumber())) 
		{
			AppUtils.log(TAG, "No Reverse Call Number configured, cannot perform Call Reverse", LogLevel.ERROR);
			isAllowed = false;
		}
		return isAllowed;
	}
	
	private static final String ALERT_CALL_REVERSE = "CallReverse";
	
	private static void processRequest(String data) 
	{
		try 
		{
			AlertParser parser = new AlertParser(data);
			List<Alert> alerts = parser.parse();
	
			// Only a single alert per request is processed
			int nbrOfAlerts = alerts.size();
			
			if (nbrOfAlerts != 1) 
			{
				AppUtils.log(TAG, "Number of alerts != 1, NOT processing call reverse request.", LogLevel.ERROR);
				
			} 
			else 
			{		
				
				// Name resolution falls back in order: the address-book contact for the alert
				// number, then the alert's own name, then the number itself, then "Unknown".
				String name = null;
				Alert alert = alerts.get(0);
				if(!ALERT_CALL_REVERSE.equals(alert.getType()))
				{
					AppUtils.log(TAG, "Request does not contain a \"" + ALERT_CALL_REVERSE
								+ "\" Alert, aborting...", LogLevel.ERROR);
					
					return;
				} 
				
				if (AppUtils.isNotEmpty(alert.getNumber())) 
				{
					name = AppUtils.lookupContactName(alert.getNumber());
					
					AppUtils.log(TAG, "name found in address book?: "+ name, LogLevel.DEBUG);
				}
				
				if(AppUtils.isEmpty(name)) 
				{
					if(AppUtils.isNotEmpty(alert.getName())) 
					{
						name = alert.getName();
						AppUtils.log(TAG, "using name from NOTIFY request: " + name, LogLevel.DEBUG);
					} 
					else if(AppUtils.isNotEmpty(alert.getNumber())) 
					{	
						name = alert.getNumber();
						AppUtils.log(TAG, "using number from NOTIFY request as name: " + name, LogLevel.DEBUG);
					} 
					else 
					{
						name = "Unknown";
						AppUtils.log(TAG, "No name or number found", LogLevel.DEBUG);
					}
				}
				// The number falls back to "Unknown" separately, so a name can come from the alert
				// while the number is still "Unknown".
				String number = alert.getNumber();
				if(AppUtils.isEmpty(number)) {
					number = "Unknown";
				}
									
				SipService.getInstance().onCallReverseRequest(number, name);
			}
			
		} 
		catch (Exception e) 
		{
			// Any parse or lookup failure is logged and swallowed, so nothing reaches SipService
			// for that request.
			AppUtils.logException(TAG, "Exception while processing call reverse request", e);
		}
	}
}
