/*
 * Integer ids of XML resources as public static final int constants; the twelve values are
 * distinct and fill 0x7f050000 to 0x7f05000b without a gap, though declared out of order, and as
 * compile-time constants they are copied into the classes that read them.
 */
package com.jalreto.mcclient.gui;

/**
 * XML resource ids.
 */
public final class XmlIds {

	public static final int setting_fmc_numbers = 0x7f050008;
	public static final int widget_provider = 0x7f05000b;
	public static final int aastra_main_settings = 0x7f050000;
	public static final int handover_settings = 0x7f050002;
	public static final int network_settings = 0x7f050007;
	public static final int licensing_settings = 0x7f050005;
	public static final int sip_setting_preference = 0x7f05000a;
	public static final int lcr_settings = 0x7f050004;
	public static final int misc_settings = 0x7f050006;
	public static final int amcplus_misc_settings = 0x7f050001;
	public static final int im_settings = 0x7f050003;
	public static final int settings_screen = 0x7f050009;
}
