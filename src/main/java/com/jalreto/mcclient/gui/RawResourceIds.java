/*
 * Lists raw resource IDs as compile-time int constants whose top 16 bits are all 0x7f06, with the
 * low 16 bits counting up by one from 0x0000 in name order; readers get the values copied in when
 * they are compiled.
 */
package com.jalreto.mcclient.gui;

public final class RawResourceIds
{
	// START OF RawResourceIds
	public static final int default_aastra_settings = 0x7f060000;
	public static final int default_amcplus_misc_settings = 0x7f060001;
	public static final int default_config_update = 0x7f060002;
	public static final int default_contacts_settings = 0x7f060003;
	public static final int default_dnd_status = 0x7f060004;
	public static final int default_extra_settings = 0x7f060005;
	public static final int default_fmc_number_settings = 0x7f060006;
	public static final int default_forwarding_status = 0x7f060007;
	public static final int default_handover_settings = 0x7f060008;
	public static final int default_im_settings = 0x7f060009;
	public static final int default_lcr_settings = 0x7f06000a;
	public static final int default_licensing_settings = 0x7f06000b;
	public static final int default_main_settings = 0x7f06000c;
	public static final int default_misc_settings = 0x7f06000d;
	public static final int default_network_settings = 0x7f06000e;
	public static final int default_sip_settings = 0x7f06000f;
	public static final int dtmf_config = 0x7f060010;
	public static final int emergencycallno = 0x7f060011;
	// END OF RawResourceIds

} // End of public final class RawResourceIds
