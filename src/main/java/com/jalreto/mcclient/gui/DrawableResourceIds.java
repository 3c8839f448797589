/*
 * Declares 301 public int constants, one per name, with no methods and no other state. The values
 * rise by exactly one down the list, from 2130837504 in the first field to 2130837804 in the last,
 * so declaration order and numeric order match and no two fields share a value. Each field is
 * static final with a constant initializer, so Java treats it as a compile-time constant. Classes
 * that read a field get the number copied into their own bytecode, and they keep the old number
 * until they are recompiled. Names cluster by shared prefixes such as abs__, btn_, ic_, jog_tab_
 * and widget_, and each cluster takes a contiguous run of values.
 */
package com.jalreto.mcclient.gui;

/**
 * Marked final, so no subclass can add to or shadow these constants. Java still supplies a default
 * public constructor, but an instance carries nothing because every field is static.
 */
public final class DrawableResourceIds {
    /**
     * First value of the sequence. Every later field equals 2130837504 plus the number of fields
     * declared before it. For example, abs__ab_solid_dark_holo has eight fields above it and holds
     * 2130837512.
     */
    public static final int ab_solid_black = 2130837504;
    /**
     * Start of the abs__ run, which covers 2130837505 through 2130837616, 112 fields in all. Names
     * that differ only by dark and light may be neighbours, such as abs__ab_solid_dark_holo
     * (2130837512) and abs__ab_solid_light_holo (2130837513), but not every pair is.
     * abs__ab_bottom_solid_dark_holo and abs__ab_bottom_solid_light_holo are two apart, with
     * abs__ab_bottom_solid_inverse_holo at 2130837506 between them.
     */
    public static final int abs__ab_bottom_solid_dark_holo = 2130837505;
    public static final int abs__ab_bottom_solid_inverse_holo = 2130837506;
    public static final int abs__ab_bottom_solid_light_holo = 2130837507;
    public static final int abs__ab_bottom_transparent_dark_holo = 2130837508;
    public static final int abs__ab_bottom_transparent_light_holo = 2130837509;
    public static final int abs__ab_share_pack_holo_dark = 2130837510;
    public static final int abs__ab_share_pack_holo_light = 2130837511;
    public static final int abs__ab_solid_dark_holo = 2130837512;
    public static final int abs__ab_solid_light_holo = 2130837513;
    public static final int abs__ab_solid_shadow_holo = 2130837514;
    public static final int abs__ab_stacked_solid_dark_holo = 2130837515;
    public static final int abs__ab_stacked_solid_light_holo = 2130837516;
    public static final int abs__ab_stacked_transparent_dark_holo = 2130837517;
    public static final int abs__ab_stacked_transparent_light_holo = 2130837518;
    public static final int abs__ab_transparent_dark_holo = 2130837519;
    public static final int abs__ab_transparent_light_holo = 2130837520;
    /**
     * These two hold 2130837521 and 2130837522. They are separate from activated_background
     * further down (2130837617), even though the names overlap, so swapping one name for the other
     * changes the number used.
     */
    public static final int abs__activated_background_holo_dark = 2130837521;
    public static final int abs__activated_background_holo_light = 2130837522;
    public static final int abs__btn_cab_done_default_holo_dark = 2130837523;
    public static final int abs__btn_cab_done_default_holo_light = 2130837524;
    public static final int abs__btn_cab_done_focused_holo_dark = 2130837525;
    public static final int abs__btn_cab_done_focused_holo_light = 2130837526;
    public static final int abs__btn_cab_done_holo_dark = 2130837527;
    public static final int abs__btn_cab_done_holo_light = 2130837528;
    public static final int abs__btn_cab_done_pressed_holo_dark = 2130837529;
    public static final int abs__btn_cab_done_pressed_holo_light = 2130837530;
    public static final int abs__cab_background_bottom_holo_dark = 2130837531;
    public static final int abs__cab_background_bottom_holo_light = 2130837532;
    public static final int abs__cab_background_top_holo_dark = 2130837533;
    public static final int abs__cab_background_top_holo_light = 2130837534;
    public static final int abs__ic_ab_back_holo_dark = 2130837535;
    public static final int abs__ic_ab_back_holo_light = 2130837536;
    public static final int abs__ic_cab_done_holo_dark = 2130837537;
    public static final int abs__ic_cab_done_holo_light = 2130837538;
    /**
     * Four names share the abs__ic_clear stem and take the consecutive values 2130837539 to
     * 2130837542, with the bare stem first.
     */
    public static final int abs__ic_clear = 2130837539;
    public static final int abs__ic_clear_disabled = 2130837540;
    public static final int abs__ic_clear_holo_light = 2130837541;
    public static final int abs__ic_clear_normal = 2130837542;
    public static final int abs__ic_clear_search_api_disabled_holo_light = 2130837543;
    public static final int abs__ic_clear_search_api_holo_light = 2130837544;
    public static final int abs__ic_commit_search_api_holo_dark = 2130837545;
    public static final int abs__ic_commit_search_api_holo_light = 2130837546;
    public static final int abs__ic_go = 2130837547;
    public static final int abs__ic_go_search_api_holo_light = 2130837548;
    public static final int abs__ic_menu_moreoverflow_holo_dark = 2130837549;
    public static final int abs__ic_menu_moreoverflow_holo_light = 2130837550;
    public static final int abs__ic_menu_moreoverflow_normal_holo_dark = 2130837551;
    public static final int abs__ic_menu_moreoverflow_normal_holo_light = 2130837552;
    public static final int abs__ic_menu_share_holo_dark = 2130837553;
    public static final int abs__ic_menu_share_holo_light = 2130837554;
    public static final int abs__ic_search = 2130837555;
    public static final int abs__ic_search_api_holo_light = 2130837556;
    public static final int abs__ic_voice_search = 2130837557;
    public static final int abs__ic_voice_search_api_holo_light = 2130837558;
    public static final int abs__item_background_holo_dark = 2130837559;
    public static final int abs__item_background_holo_light = 2130837560;
    public static final int abs__list_activated_holo = 2130837561;
    public static final int abs__list_divider_holo_dark = 2130837562;
    public static final int abs__list_divider_holo_light = 2130837563;
    public static final int abs__list_focused_holo = 2130837564;
    public static final int abs__list_longpressed_holo = 2130837565;
    public static final int abs__list_pressed_holo_dark = 2130837566;
    public static final int abs__list_pressed_holo_light = 2130837567;
    public static final int abs__list_selector_background_transition_holo_dark = 2130837568;
    public static final int abs__list_selector_background_transition_holo_light = 2130837569;
    public static final int abs__list_selector_disabled_holo_dark = 2130837570;
    public static final int abs__list_selector_disabled_holo_light = 2130837571;
    public static final int abs__list_selector_holo_dark = 2130837572;
    public static final int abs__list_selector_holo_light = 2130837573;
    public static final int abs__menu_dropdown_panel_holo_dark = 2130837574;
    public static final int abs__menu_dropdown_panel_holo_light = 2130837575;
    public static final int abs__progress_bg_holo_dark = 2130837576;
    public static final int abs__progress_bg_holo_light = 2130837577;
    public static final int abs__progress_horizontal_holo_dark = 2130837578;
    public static final int abs__progress_horizontal_holo_light = 2130837579;
    /**
     * abs__progress_medium_holo (2130837580) has no dark or light twin. The _dark and _light names
     * around it are each paired only with one another.
     */
    public static final int abs__progress_medium_holo = 2130837580;
    public static final int abs__progress_primary_holo_dark = 2130837581;
    public static final int abs__progress_primary_holo_light = 2130837582;
    public static final int abs__progress_secondary_holo_dark = 2130837583;
    public static final int abs__progress_secondary_holo_light = 2130837584;
    public static final int abs__search_dropdown_dark = 2130837585;
    public static final int abs__search_dropdown_light = 2130837586;
    public static final int abs__spinner_48_inner_holo = 2130837587;
    public static final int abs__spinner_48_outer_holo = 2130837588;
    public static final int abs__spinner_ab_default_holo_dark = 2130837589;
    public static final int abs__spinner_ab_default_holo_light = 2130837590;
    public static final int abs__spinner_ab_disabled_holo_dark = 2130837591;
    public static final int abs__spinner_ab_disabled_holo_light = 2130837592;
    public static final int abs__spinner_ab_focused_holo_dark = 2130837593;
    public static final int abs__spinner_ab_focused_holo_light = 2130837594;
    public static final int abs__spinner_ab_holo_dark = 2130837595;
    public static final int abs__spinner_ab_holo_light = 2130837596;
    public static final int abs__spinner_ab_pressed_holo_dark = 2130837597;
    public static final int abs__spinner_ab_pressed_holo_light = 2130837598;
    public static final int abs__tab_indicator_ab_holo = 2130837599;
    public static final int abs__tab_selected_focused_holo = 2130837600;
    public static final int abs__tab_selected_holo = 2130837601;
    public static final int abs__tab_selected_pressed_holo = 2130837602;
    public static final int abs__tab_unselected_pressed_holo = 2130837603;
    public static final int abs__textfield_search_default_holo_dark = 2130837604;
    public static final int abs__textfield_search_default_holo_light = 2130837605;
    public static final int abs__textfield_search_right_default_holo_dark = 2130837606;
    public static final int abs__textfield_search_right_default_holo_light = 2130837607;
    public static final int abs__textfield_search_right_selected_holo_dark = 2130837608;
    public static final int abs__textfield_search_right_selected_holo_light = 2130837609;
    public static final int abs__textfield_search_selected_holo_dark = 2130837610;
    public static final int abs__textfield_search_selected_holo_light = 2130837611;
    public static final int abs__textfield_searchview_holo_dark = 2130837612;
    public static final int abs__textfield_searchview_holo_light = 2130837613;
    public static final int abs__textfield_searchview_right_holo_dark = 2130837614;
    public static final int abs__textfield_searchview_right_holo_light = 2130837615;
    /**
     * Last abs__ entry at 2130837616. The next field, activated_background, continues the count at
     * 2130837617.
     */
    public static final int abs__toast_frame = 2130837616;
    public static final int activated_background = 2130837617;
    public static final int additional_call_bg_state = 2130837618;
    /**
     * The ap_ run has seven fields, 2130837619 through 2130837625. The widget_ap_ fields near the
     * end reuse five of these suffixes at 2130837785 to 2130837789, and ap_amc and ap_ready_w have
     * no widget_ap_ counterpart.
     */
    public static final int ap_amc = 2130837619;
    public static final int ap_fail = 2130837620;
    public static final int ap_inforeg_ready = 2130837621;
    public static final int ap_ready = 2130837622;
    public static final int ap_ready_gprs = 2130837623;
    public static final int ap_ready_w = 2130837624;
    public static final int ap_registering = 2130837625;
    /**
     * The three app_background fields hold 2130837626 to 2130837628, and appicon follows at
     * 2130837629.
     */
    public static final int app_background_holo_dark = 2130837626;
    public static final int app_background_holo_light = 2130837627;
    public static final int app_background_repeatable = 2130837628;
    public static final int appicon = 2130837629;
    public static final int arrow_down_holo = 2130837630;
    public static final int bg_shadow_tb = 2130837631;
    public static final int bg_stripes = 2130837632;
    /**
     * The btn_ run covers 2130837633 through 2130837650, 18 fields. btn_on_hold_bg,
     * btn_on_hold_bg_disabled and btn_on_hold_state sit together at 2130837642, 2130837643 and
     * 2130837644.
     */
    public static final int btn_bluetooth_bg = 2130837633;
    public static final int btn_circle_add_contact = 2130837634;
    public static final int btn_circle_chat_compose = 2130837635;
    public static final int btn_dial = 2130837636;
    public static final int btn_dial_action = 2130837637;
    public static final int btn_dial_extra = 2130837638;
    public static final int btn_dial_textfield = 2130837639;
    public static final int btn_end_call_state = 2130837640;
    public static final int btn_mute_bg = 2130837641;
    public static final int btn_on_hold_bg = 2130837642;
    public static final int btn_on_hold_bg_disabled = 2130837643;
    public static final int btn_on_hold_state = 2130837644;
    public static final int btn_quickdial_shape = 2130837645;
    public static final int btn_round = 2130837646;
    public static final int btn_round_l = 2130837647;
    public static final int btn_speaker_bg = 2130837648;
    public static final int btn_toggle_bg_on = 2130837649;
    public static final int btn_toggle_bg_state = 2130837650;
    /**
     * The four cab_ fields hold 2130837651 to 2130837654. cab_background_bottom_holo_dark
     * (2130837652) and abs__cab_background_bottom_holo_dark (2130837531) are distinct fields with
     * different values.
     */
    public static final int cab_background_bottom_dark = 2130837651;
    public static final int cab_background_bottom_holo_dark = 2130837652;
    public static final int cab_background_top_dark = 2130837653;
    public static final int cab_background_top_holo_dark = 2130837654;
    public static final int call_card_call_quality_progress = 2130837655;
    public static final int call_forward = 2130837656;
    /**
     * The three dial_action_delete fields take 2130837657 to 2130837659, directly before the digit
     * fields.
     */
    public static final int dial_action_delete_g = 2130837657;
    public static final int dial_action_delete_g_s = 2130837658;
    public static final int dial_action_delete_w = 2130837659;
    /**
     * The ten digit fields run from dial_num_0_no_plus_b at 2130837660 to dial_num_9_b at
     * 2130837669. Each one therefore equals 2130837660 plus the digit in its name; dial_num_7_b,
     * for example, is 2130837660 + 7 = 2130837667.
     */
    public static final int dial_num_0_no_plus_b = 2130837660;
    public static final int dial_num_1_b = 2130837661;
    public static final int dial_num_2_b = 2130837662;
    public static final int dial_num_3_b = 2130837663;
    public static final int dial_num_4_b = 2130837664;
    public static final int dial_num_5_b = 2130837665;
    public static final int dial_num_6_b = 2130837666;
    public static final int dial_num_7_b = 2130837667;
    public static final int dial_num_8_b = 2130837668;
    public static final int dial_num_9_b = 2130837669;
    /**
     * The pound and star fields follow the nine at 2130837670 and 2130837671, so the twelve
     * dial_num_ fields fill one unbroken block.
     */
    public static final int dial_num_pound_g = 2130837670;
    public static final int dial_num_star_g = 2130837671;
    public static final int divider_vertical_dark = 2130837672;
    public static final int do_not_disturb = 2130837673;
    /**
     * The feature_icon_ run holds ten fields, 2130837674 through 2130837683. feature_icon_hold
     * (2130837679) and feature_icon_unhold (2130837683) have placeholder, toggle and transfer
     * between them.
     */
    public static final int feature_icon_conference = 2130837674;
    public static final int feature_icon_consultation = 2130837675;
    public static final int feature_icon_deskphone = 2130837676;
    public static final int feature_icon_end_call = 2130837677;
    public static final int feature_icon_handover = 2130837678;
    public static final int feature_icon_hold = 2130837679;
    public static final int feature_icon_placeholder = 2130837680;
    public static final int feature_icon_toggle = 2130837681;
    public static final int feature_icon_transfer = 2130837682;
    public static final int feature_icon_unhold = 2130837683;
    /**
     * The ic_ab_ fields take ten values, 2130837684 to 2130837693. The wider ic_ run continues
     * after them to ic_warning_selector at 2130837731, 48 fields in total.
     */
    public static final int ic_ab_blustar_web = 2130837684;
    public static final int ic_ab_chat_compose = 2130837685;
    public static final int ic_ab_contacts = 2130837686;
    public static final int ic_ab_content_discard = 2130837687;
    public static final int ic_ab_dial = 2130837688;
    public static final int ic_ab_edit = 2130837689;
    public static final int ic_ab_features = 2130837690;
    public static final int ic_ab_history = 2130837691;
    public static final int ic_ab_home = 2130837692;
    public static final int ic_ab_presence = 2130837693;
    public static final int ic_bluetooth = 2130837694;
    public static final int ic_call_incoming_holo_dark = 2130837695;
    public static final int ic_call_missed_holo_dark = 2130837696;
    public static final int ic_call_outgoing_holo_dark = 2130837697;
    public static final int ic_contact_add = 2130837698;
    public static final int ic_contact_picture = 2130837699;
    public static final int ic_contact_picture_large = 2130837700;
    /**
     * In the four ic_contacts_ pairs, the _dark name is always the plain name's value plus one.
     * For example, ic_contacts_all is 2130837701 and ic_contacts_all_dark is 2130837702.
     */
    public static final int ic_contacts_all = 2130837701;
    public static final int ic_contacts_all_dark = 2130837702;
    public static final int ic_contacts_directory = 2130837703;
    public static final int ic_contacts_directory_dark = 2130837704;
    public static final int ic_contacts_native = 2130837705;
    public static final int ic_contacts_native_dark = 2130837706;
    public static final int ic_contacts_presence = 2130837707;
    public static final int ic_contacts_presence_dark = 2130837708;
    public static final int ic_counter = 2130837709;
    public static final int ic_dial_action_call = 2130837710;
    public static final int ic_dial_action_voicemail = 2130837711;
    public static final int ic_drawer = 2130837712;
    public static final int ic_drawer_a = 2130837713;
    public static final int ic_end_call = 2130837714;
    public static final int ic_jog_dial_answer = 2130837715;
    public static final int ic_jog_dial_decline = 2130837716;
    public static final int ic_menu_allfriends_w = 2130837717;
    public static final int ic_menu_close_g = 2130837718;
    public static final int ic_menu_compose = 2130837719;
    public static final int ic_menu_crop_w = 2130837720;
    public static final int ic_menu_friendslist_im_w = 2130837721;
    public static final int ic_menu_friendslist_w = 2130837722;
    public static final int ic_menu_pickup = 2130837723;
    /**
     * Here too the variant follows its base by one: ic_on_hold is 2130837725 and
     * ic_on_hold_disabled is 2130837726, and ic_speaker_on is 2130837727 and
     * ic_speaker_on_disabled is 2130837728.
     */
    public static final int ic_micro_off = 2130837724;
    public static final int ic_on_hold = 2130837725;
    public static final int ic_on_hold_disabled = 2130837726;
    public static final int ic_speaker_on = 2130837727;
    public static final int ic_speaker_on_disabled = 2130837728;
    public static final int ic_warning = 2130837729;
    public static final int ic_warning_hl = 2130837730;
    public static final int ic_warning_selector = 2130837731;
    /**
     * The eight jog_tab_bar_ fields split into four left names at 2130837732 to 2130837735 and
     * four right names at 2130837736 to 2130837739.
     */
    public static final int jog_tab_bar_left_answer = 2130837732;
    public static final int jog_tab_bar_left_end_confirm_green = 2130837733;
    public static final int jog_tab_bar_left_end_normal = 2130837734;
    public static final int jog_tab_bar_left_end_pressed = 2130837735;
    public static final int jog_tab_bar_right_decline = 2130837736;
    public static final int jog_tab_bar_right_end_confirm_red = 2130837737;
    public static final int jog_tab_bar_right_end_normal = 2130837738;
    public static final int jog_tab_bar_right_end_pressed = 2130837739;
    /**
     * The jog_tab_ run holds ten fields, 2130837740 through 2130837749, and closes with the
     * target_green and target_red pair.
     */
    public static final int jog_tab_left_answer = 2130837740;
    public static final int jog_tab_left_confirm_green = 2130837741;
    public static final int jog_tab_left_normal = 2130837742;
    public static final int jog_tab_left_pressed = 2130837743;
    public static final int jog_tab_right_confirm_red = 2130837744;
    public static final int jog_tab_right_decline = 2130837745;
    public static final int jog_tab_right_normal = 2130837746;
    public static final int jog_tab_right_pressed = 2130837747;
    public static final int jog_tab_target_green = 2130837748;
    public static final int jog_tab_target_red = 2130837749;
    public static final int list_focused = 2130837750;
    public static final int mcclient_widget_preview = 2130837751;
    /**
     * The ten presence_ fields hold 2130837752 to 2130837761. The four presence_amc_ names come
     * first, at 2130837752 to 2130837755. presence_dnd (2130837757) and do_not_disturb
     * (2130837673) are separate fields.
     */
    public static final int presence_amc_busy = 2130837752;
    public static final int presence_amc_offline = 2130837753;
    public static final int presence_amc_online = 2130837754;
    public static final int presence_amc_unavailable = 2130837755;
    public static final int presence_away = 2130837756;
    public static final int presence_dnd = 2130837757;
    public static final int presence_offline = 2130837758;
    public static final int presence_online = 2130837759;
    public static final int presence_unavailable = 2130837760;
    public static final int presence_unknown = 2130837761;
    public static final int secure_call_lock = 2130837762;
    public static final int selectable_background = 2130837763;
    public static final int selectable_background_light = 2130837764;
    public static final int selectable_background_soft = 2130837765;
    /**
     * The stat_ run has seven fields, 2130837766 through 2130837772.
     */
    public static final int stat_notify_appicon = 2130837766;
    public static final int stat_notify_call_ongoing = 2130837767;
    public static final int stat_notify_error = 2130837768;
    public static final int stat_notify_missed_call = 2130837769;
    public static final int stat_notify_presence = 2130837770;
    public static final int stat_notify_voicemail = 2130837771;
    public static final int stat_sys_functionality = 2130837772;
    public static final int switch_bg_holo_light = 2130837773;
    public static final int tab_bar_features = 2130837774;
    /**
     * The six tab_ fields take 2130837775 to 2130837780. They are distinct from the abs__tab_
     * names, so tab_selected_holo is 2130837776 while abs__tab_selected_holo is 2130837601.
     */
    public static final int tab_selected_focused_holo = 2130837775;
    public static final int tab_selected_holo = 2130837776;
    public static final int tab_selected_pressed_holo = 2130837777;
    public static final int tab_unselected_focused_holo = 2130837778;
    public static final int tab_unselected_holo = 2130837779;
    public static final int tab_unselected_pressed_holo = 2130837780;
    /**
     * The three textfield_ fields hold 2130837781 to 2130837783, and txt_input follows at
     * 2130837784.
     */
    public static final int textfield_default_holo_dark = 2130837781;
    public static final int textfield_multiline_focused_holo_b = 2130837782;
    public static final int textfield_multiline_focused_holo_dark = 2130837783;
    public static final int txt_input = 2130837784;
    /**
     * The widget_ run is the last cluster: 20 fields from 2130837785 through 2130837804.
     */
    public static final int widget_ap_fail = 2130837785;
    public static final int widget_ap_inforeg_ready = 2130837786;
    public static final int widget_ap_ready = 2130837787;
    public static final int widget_ap_ready_gprs = 2130837788;
    public static final int widget_ap_registering = 2130837789;
    public static final int widget_button_center = 2130837790;
    public static final int widget_button_features = 2130837791;
    /**
     * Each name with a _false suffix sits one above its plain twin. widget_call_forward is
     * 2130837792 and widget_call_forward_false is 2130837793, and the do_not_disturb,
     * notify_missed_call and notify_voicemail pairs follow the same pattern.
     */
    public static final int widget_call_forward = 2130837792;
    public static final int widget_call_forward_false = 2130837793;
    public static final int widget_do_not_disturb = 2130837794;
    public static final int widget_do_not_disturb_false = 2130837795;
    public static final int widget_features = 2130837796;
    public static final int widget_incall_ongoing = 2130837797;
    public static final int widget_indicator = 2130837798;
    public static final int widget_notify_missed_call = 2130837799;
    public static final int widget_notify_missed_call_false = 2130837800;
    public static final int widget_notify_voicemail = 2130837801;
    public static final int widget_notify_voicemail_false = 2130837802;
    public static final int widget_presence = 2130837803;
    /**
     * Final field. 2130837804 − 2130837504 = 300, which matches 301 fields counted inclusively.
     * All values are positive and well below Integer.MAX_VALUE (2147483647).
     */
    public static final int widget_shape = 2130837804;
}
