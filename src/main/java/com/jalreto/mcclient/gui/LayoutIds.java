/*
 * Holds one int constant per layout, each a name bound to a fixed 32-bit ID that callers pass
 * around in place of the layout itself. All values share the top 16 bits 0x7f03 and differ only in
 * the low 16 bits, which count up by one from 0x0000 in the order the names are listed. Being
 * static final fields set from literals, they are compile-time constants, so Java copies each
 * value into every class that reads it, and a changed value reaches those classes only after they
 * are recompiled too.
 */
package com.jalreto.mcclient.gui;

/**
 * Fields run in character-code order of their names, and each value's low 16 bits give the field's
 * zero-based place in that order: abs__action_bar_home is sixth, so 0x7f030005, and the last,
 * widget_features, is 79th, so 0x7f03004e.
 */
public final class LayoutIds
{
	// START OF LayoutIds
	public static final int aastra_ota_download_dialog = 0x7f030000;
	public static final int aastra_settings_download_failure_dialog = 0x7f030001;
	public static final int aastra_settings_received_dialog = 0x7f030002;
	public static final int aastra_settings_restart_client = 0x7f030003;
	public static final int about_info_preferences = 0x7f030004;
	public static final int abs__action_bar_home = 0x7f030005;
	public static final int abs__action_bar_tab = 0x7f030006;
	public static final int abs__action_bar_tab_bar_view = 0x7f030007;
	public static final int abs__action_bar_title_item = 0x7f030008;
	public static final int abs__action_menu_item_layout = 0x7f030009;
	public static final int abs__action_menu_layout = 0x7f03000a;
	/**
	 * Shares its name with ViewIds.abs__action_mode_bar, but the two values differ, 0x7f03000b
	 * here and 0x7f0b0031 there, so the two fields are not interchangeable.
	 */
	public static final int abs__action_mode_bar = 0x7f03000b;
	public static final int abs__action_mode_close_item = 0x7f03000c;
	public static final int abs__activity_chooser_view = 0x7f03000d;
	public static final int abs__activity_chooser_view_list_item = 0x7f03000e;
	public static final int abs__list_menu_item_checkbox = 0x7f03000f;
	public static final int abs__list_menu_item_icon = 0x7f030010;
	public static final int abs__list_menu_item_radio = 0x7f030011;
	public static final int abs__popup_menu_item_layout = 0x7f030012;
	public static final int abs__screen_action_bar = 0x7f030013;
	public static final int abs__screen_action_bar_overlay = 0x7f030014;
	public static final int abs__screen_simple = 0x7f030015;
	public static final int abs__screen_simple_overlay_action_mode = 0x7f030016;
	public static final int abs__search_dropdown_item_icons_2line = 0x7f030017;
	public static final int abs__search_view = 0x7f030018;
	public static final int abs__simple_dropdown_hint = 0x7f030019;
	public static final int actionbar_chronometer = 0x7f03001a;
	public static final int activation_request_dialog = 0x7f03001b;
	public static final int activation_result_dialog = 0x7f03001c;
	public static final int blustar_web = 0x7f03001d;
	public static final int call_card_dialpad = 0x7f03001e;
	public static final int call_card_features = 0x7f03001f;
	public static final int call_card_features_list_item = 0x7f030020;
	public static final int call_card_frame = 0x7f030021;
	public static final int call_card_main = 0x7f030022;
	public static final int compound_button = 0x7f030023;
	public static final int contact_badge_creator = 0x7f030024;
	public static final int contact_card = 0x7f030025;
	public static final int contact_card_item_holo = 0x7f030026;
	public static final int contact_search_main = 0x7f030027;
	public static final int conversation = 0x7f030028;
	public static final int conversation_list_item = 0x7f030029;
	/**
	 * ViewIds also has a dialpad field, holding 0x7f0b0081; the field in this class holds
	 * 0x7f03002a, so the right class must be named.
	 */
	public static final int dialpad = 0x7f03002a;
	public static final int dialpad_chooser_list_item = 0x7f03002b;
	public static final int drawer_list_item = 0x7f03002c;
	public static final int dual_mode_settings_preferences = 0x7f03002d;
	public static final int exception_numbers = 0x7f03002e;
	public static final int favorites_fragment = 0x7f03002f;
	public static final int favorites_item = 0x7f030030;
	public static final int feature_list_item = 0x7f030031;
	public static final int feature_list_item_theme_black = 0x7f030032;
	public static final int feature_screen = 0x7f030033;
	public static final int list_item = 0x7f030034;
	public static final int list_item_header = 0x7f030035;
	public static final int list_item_icon = 0x7f030036;
	public static final int list_item_theme_black = 0x7f030037;
	public static final int listviewinflate = 0x7f030038;
	public static final int main = 0x7f030039;
	public static final int ongoing_call_notification = 0x7f03003a;
	public static final int ota_url_manual_settings = 0x7f03003b;
	public static final int phone_cover = 0x7f03003c;
	public static final int plus_dial_delete = 0x7f03003d;
	public static final int presence_contacts_list_item = 0x7f03003e;
	public static final int presence_contacts_list_main = 0x7f03003f;
	public static final int recent_calls = 0x7f030040;
	public static final int recent_calls_list_item = 0x7f030041;
	public static final int recent_messages = 0x7f030042;
	/**
	 * ViewIds has a field of the same name holding 0x7f0b00c9, while this class holds 0x7f030043
	 * for it.
	 */
	public static final int recent_messages_list_header = 0x7f030043;
	public static final int recent_messages_list_item = 0x7f030044;
	public static final int recent_messages_list_item_theme_light = 0x7f030045;
	public static final int redirect_server_ota_dialog = 0x7f030046;
	public static final int settings_factoryreset = 0x7f030047;
	public static final int settings_text_entry_dialog = 0x7f030048;
	public static final int sherlock_spinner_dropdown_item = 0x7f030049;
	public static final int sherlock_spinner_item = 0x7f03004a;
	public static final int sim_switched_dialog = 0x7f03004b;
	public static final int twelve_key_dialer = 0x7f03004c;
	public static final int widget = 0x7f03004d;
	/**
	 * Last of the run at 0x4e, which is 78, so with index 0 at the top there are 79 layout IDs
	 * with no gap.
	 */
	public static final int widget_features = 0x7f03004e;
	// END OF LayoutIds

} // End of public final class LayoutIds
