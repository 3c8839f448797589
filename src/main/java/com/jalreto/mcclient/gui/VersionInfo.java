/*
 * Holds the app version, the build number and one legal notice text per client brand, and picks
 * the notice and version label to show. getProductCopyright walks an if-else chain of AppUtils
 * brand predicates and comparisons on MCClient.clientBrand and returns the first match, and
 * getVersionLabel joins VERSION with BUILD_NUMBER. All texts are built from string literals, so
 * they are compile-time constants and the class holds no mutable state.
 */
package com.jalreto.mcclient.gui;

import com.jalreto.util.AppUtils;

public final class VersionInfo {
	
	/**
	 * Every notice below embeds this value, so changing it changes all texts as well as the label
	 * from getVersionLabel.
	 */
	public static final String VERSION = "4.3.15";

	/**
	 * Each notice has the same layout: product label, " #", VERSION, a space and a newline, then
	 * the legal text, so the product and version form a first line of their own.
	 */
	public static final String COPYRIGHT_MC_CLIENT = "MC Client #" + VERSION + " \n" 
			+ "© Copyright 2007-2015 Ardent Telecom Ltd. and under license from its third party suppliers. Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
			" distribute or publish any copyright except as permitted under license from Ardent Telecom.";
	public static final String COPYRIGHT_MOBILE_CLIENT = "Ardent Mobile Client #" + VERSION + " \n" 
			+ "© Copyright 2007-2015 Ardent Telecom Ltd. and under license from its third party suppliers. Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
			" distribute or publish any copyright except as permitted under license from Ardent Telecom.";
	public static final String COPYRIGHT_FORUM = "Forum 500-0 FMC #" + VERSION + " \n"
			+ "© Copyright 2013-2015 Ardent Telecom Ltd. and under license from its third party suppliers. Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
			" distribute or publish any copyright except as permitted under license from Ardent Telecom.";

	public static final String NOTICE_CORVID_CLIENT = "Corvid Client #" + VERSION + " \n" 
			+ "© Solution provided by Corvid under license from its third party suppliers. " +
			"Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
			" distribute or publish any copyright except as permitted under license from Corvid.";

	public static final String NOTICE_LUMEN_CLIENT = "Lumen Client #" + VERSION + " \n" 
			+ "© Solution provided by Lumen GmbH under license from its third party suppliers. " +
			"Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
			" distribute or publish any copyright except as permitted under license from Lumen GmbH.";
	
	public static final String NOTICE_MOBILE_LUMEN = "Mobile Lumen #" + VERSION + " \n" 
			+ "© Solution provided by Lumen GmbH under license from its third party suppliers. " +
			"Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
			" distribute or publish any copyright except as permitted under license from Lumen GmbH.";

	public static final String NOTICE_ANYWHERE_MOBILE = "Anywhere Mobile #" + VERSION + " \n" 
		+ "© Solution provided by Bluefield Co. under license from its third party suppliers. " +
		"Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
		" distribute or publish any copyright except as permitted under license from Bluefield Co..";
	
	public static final String NOTICE_BUSINESS_VPBX = "Business Meridian vPBX #" + VERSION + " \n" 
			+ "© Solution provided by Meridian Telecom GmbH under license from its third party suppliers. " +
			"Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
			" distribute or publish any copyright except as permitted under license from Meridian Telecom GmbH.";

	public static final String NOTICE_INTEGRATED_COMMUNICATION = "Comunicazione Integrata #" + VERSION + " \n" 
			+ "© Solution provided by Orbital Carrier under license from its third party suppliers. " +
			"Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
			" distribute or publish any copyright except as permitted under license from Orbital Carrier.";
	
	public static final String COPYRIGHT_AVC_ONE = "AVC One #" + VERSION + " \n"
			+ "© Copyright 2007-2015 Ardent Telecom Ltd. and under license from its third party suppliers. Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
			" distribute or publish any copyright except as permitted under license from Ardent Telecom.";

	public static final String COPYRIGHT_MAXI_MOBILE = "Maxi Mobile #" + VERSION + " \n"
			+ "© Copyright 2007-2015 Ardent Telecom Ltd. and under license from its third party suppliers. Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
			" distribute or publish any copyright except as permitted under license from Ardent Telecom.";

	public static final String COPYRIGHT_MC_PHONE = "an MC-Phone #" + VERSION + " \n"
			+ "© Copyright 2007-2015 Ardent Telecom Ltd. and under license from its third party suppliers. Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
			" distribute or publish any copyright except as permitted under license from Ardent Telecom.";

    public static final String COPYRIGHT_CLOUD_COMMS = "Skyline Cloud Comms+ #" + VERSION + " \n"
            + "© Copyright 2007-2015 Ardent Telecom Ltd. and under license from its third party suppliers. Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
            " distribute or publish any copyright except as permitted under license from Ardent Telecom.";

    public static final String NOTICE_DIGITAL_PHONE = "Digital Phone #" + VERSION + " \n"
            + "© Solution provided by Vantage Telco under license from its third party suppliers. Without limiting the foregoing, you are not permitted to use, copy, reproduce," +
            " distribute or publish any copyright except as permitted under license from Vantage Telco.";

	
	/**
	 * Replaces the version label, and the whole notice, whenever the selected text contains "@".
	 */
	public static final String MANUAL_BUILD_LABEL = "Manual Build";

	/**
	 * Appended in parentheses by getVersionLabel; it is a string, so it is shown exactly as
	 * written.
	 */
	public static final String BUILD_NUMBER = "4260";
	public static final String BUILD_DATE = "Tue, December 06, 2016 13:52 CET";

	/**
	 * Returns the brand specific copyright text for the product.
	 */
	public static String getProductCopyright() {
		// Kept when no brand check below matches; it contains no "@", so it is returned unchanged.
		String result = "Unknown version";

		// Checks run in order and the first true one wins, so a brand matching two checks gets the
		// earlier notice; a new brand must be placed where no earlier check can claim it.
		if (AppUtils.isMobileClientBrand()) {
			result = COPYRIGHT_MOBILE_CLIENT;
		} else if (AppUtils.isForumBrand()) {
			result = COPYRIGHT_FORUM;
		} else if (MCClient.clientBrand.equals("bMC Client")) {
			result = NOTICE_CORVID_CLIENT;
		} else if (MCClient.clientBrand.equals("MC Client")) {
			result = COPYRIGHT_MC_CLIENT;
		} else if (MCClient.clientBrand.equalsIgnoreCase("nfonMobile")) {
			result = NOTICE_LUMEN_CLIENT;
		}  else if ("nfonElephant".equalsIgnoreCase(MCClient.clientBrand)) {
			result = NOTICE_MOBILE_LUMEN;
		} else if (AppUtils.isBusinessVpbxBrand()) {
			result = NOTICE_BUSINESS_VPBX;
		} else if ("anywhereMobile".equalsIgnoreCase(MCClient.clientBrand)) {
			result = NOTICE_ANYWHERE_MOBILE;
		} else if ("telecomitalia".equalsIgnoreCase(MCClient.clientBrand)) {
			result = NOTICE_INTEGRATED_COMMUNICATION;
		}
		else if (AppUtils.isAvcOneBrand()) {
			result = COPYRIGHT_AVC_ONE;
		}
		else if(AppUtils.isMaxiMobileBrand()){
			result = COPYRIGHT_MAXI_MOBILE;
		}
		else if(AppUtils.isMcPhoneBrand()){
			result = COPYRIGHT_MC_PHONE;
		}
        else if("timecloudcomms".equalsIgnoreCase(MCClient.clientBrand)){
            result = COPYRIGHT_CLOUD_COMMS;
        }
        else if(AppUtils.isDigitalPhoneBrand()){
            result = NOTICE_DIGITAL_PHONE;
        }
        
        

		// The check runs on the selected text, which embeds VERSION; when it holds "@", the notice
		// becomes the brand, a space and MANUAL_BUILD_LABEL, so brand X yields "X Manual Build".
		if(result.contains("@")) {
			result = MCClient.clientBrand + " " + MANUAL_BUILD_LABEL;
		}
		return result;
	}
	
	/**
	 * Gets version label, e.g. "4.3.15 (4260)"
	 */
	public static String getVersionLabel() {
		// With the current constants VERSION has no "@", so the result is VERSION, a space and
		// BUILD_NUMBER in parentheses; a VERSION containing "@" yields just MANUAL_BUILD_LABEL,
		// with no build number.
		return VERSION.contains("@") ? MANUAL_BUILD_LABEL : (VERSION + " (" + BUILD_NUMBER + ")");
	}

}
