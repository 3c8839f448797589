/*
 * Maps each view name to a fixed int ID whose top 16 bits are always 0x7f0b, so none of these
 * values can equal an ID in LayoutIds, RawResourceIds or IntegerResources. Unlike those classes,
 * the field order follows the names, not the numbers: names are sorted by character code, putting
 * the capitalised ones first, while the low 16 bits jump around between 0x0000 and 0x0119. Related
 * views often still get neighbouring values, such as a label and its field or a button and its
 * indicator. As static final ints set from literals, the values are compile-time constants copied
 * into each class that reads them, so a change here needs those classes rebuilt as well.
 */
package com.jalreto.mcclient.gui;

/**
 * Resource IDs of views.
 */
public final class ViewIds
{
	// START OF ViewIds
	/**
	 * R.java file constants
	 */
	public static final int Button01 = 0x7f0b0095;
	/**
	 * Capitalised names such as this one sort ahead of every lowercase name, since uppercase
	 * letters have lower character codes; ButtonDelete follows Button01 because '0' comes before
	 * 'D'.
	 */
	public static final int ButtonDelete = 0x7f0b00a3;
	public static final int EditText01 = 0x7f0b0014;
	public static final int EditText02 = 0x7f0b0016;
	public static final int LinearLayout01 = 0x7f0b00a2;
	public static final int LinearLayout02 = 0x7f0b0094;
	public static final int RelativeLayout01 = 0x7f0b0093;
	public static final int TextView01 = 0x7f0b0013;
	public static final int TextView02 = 0x7f0b0015;
	/**
	 * Name order and value order part ways here: aastraDownloadFailureTitle is 0x0017,
	 * aastraSettingsTitle 0x0018 and aastraRestartTitle 0x0019, so alphabetical neighbours are not
	 * numeric neighbours.
	 */
	public static final int aastraDownloadFailureTitle = 0x7f0b0017;
	public static final int aastraRestartTitle = 0x7f0b0019;
	public static final int aastraSettingsTitle = 0x7f0b0018;
	public static final int abChronometer = 0x7f0b003e;
	public static final int aboutSummary = 0x7f0b001b;
	public static final int aboutTitle = 0x7f0b001a;
	/**
	 * The abs__ names cover scattered values from 0x0000 (abs__home) up to 0x003d
	 * (abs__search_voice_btn), interleaved with other names such as edit_query at 0x0032.
	 */
	public static final int abs__action_bar = 0x7f0b002c;
	public static final int abs__action_bar_container = 0x7f0b002b;
	public static final int abs__action_bar_subtitle = 0x7f0b001d;
	public static final int abs__action_bar_title = 0x7f0b001c;
	public static final int abs__action_context_bar = 0x7f0b002d;
	public static final int abs__action_menu_divider = 0x7f0b0002;
	public static final int abs__action_menu_presenter = 0x7f0b0003;
	/**
	 * Same name as LayoutIds.abs__action_mode_bar, but 0x7f0b0031 here against 0x7f03000b there;
	 * the differing second byte keeps them apart.
	 */
	public static final int abs__action_mode_bar = 0x7f0b0031;
	public static final int abs__action_mode_bar_stub = 0x7f0b0030;
	public static final int abs__action_mode_close_button = 0x7f0b0020;
	public static final int abs__activity_chooser_view_content = 0x7f0b0021;
	public static final int abs__checkbox = 0x7f0b0028;
	public static final int abs__content = 0x7f0b002e;
	public static final int abs__default_activity_button = 0x7f0b0024;
	public static final int abs__expand_activities_button = 0x7f0b0022;
	/**
	 * Holds the lowest value in the class, low bits 0x0000, with abs__up next at 0x0001.
	 */
	public static final int abs__home = 0x7f0b0000;
	public static final int abs__icon = 0x7f0b0026;
	public static final int abs__image = 0x7f0b0023;
	public static final int abs__imageButton = 0x7f0b001e;
	public static final int abs__list_item = 0x7f0b0025;
	public static final int abs__progress_circular = 0x7f0b0004;
	public static final int abs__progress_horizontal = 0x7f0b0005;
	public static final int abs__radio = 0x7f0b0029;
	public static final int abs__search_badge = 0x7f0b0034;
	public static final int abs__search_bar = 0x7f0b0033;
	public static final int abs__search_button = 0x7f0b0035;
	public static final int abs__search_close_btn = 0x7f0b003a;
	public static final int abs__search_edit_frame = 0x7f0b0036;
	public static final int abs__search_go_btn = 0x7f0b003c;
	public static final int abs__search_mag_icon = 0x7f0b0037;
	public static final int abs__search_plate = 0x7f0b0038;
	public static final int abs__search_src_text = 0x7f0b0039;
	public static final int abs__search_voice_btn = 0x7f0b003d;
	public static final int abs__shortcut = 0x7f0b002a;
	public static final int abs__split_action_bar = 0x7f0b002f;
	public static final int abs__submit_area = 0x7f0b003b;
	public static final int abs__textButton = 0x7f0b001f;
	public static final int abs__title = 0x7f0b0027;
	public static final int abs__up = 0x7f0b0001;
	public static final int account = 0x7f0b00b8;
	public static final int bad_call_quality_button = 0x7f0b004c;
	public static final int blustar_webview = 0x7f0b003f;
	/**
	 * The four bg_bottom buttons hold the highest values in the class, 0x0116 to 0x0119, in the
	 * order bluetooth, mute, hold, speaker rather than the name order bluetooth, hold, mute,
	 * speaker.
	 */
	public static final int btn_bluetooth_bg_bottom = 0x7f0b0116;
	public static final int btn_hold_bg_bottom = 0x7f0b0118;
	public static final int btn_mute_bg_bottom = 0x7f0b0117;
	public static final int btn_speaker_bg_bottom = 0x7f0b0119;
	public static final int callHistoryEntry = 0x7f0b00bc;
	public static final int callType = 0x7f0b00ba;
	public static final int callTypeText = 0x7f0b00bb;
	/**
	 * The ongoing call field, its name and its state take 0x005c, 0x005d and 0x005e, and the
	 * on-hold trio continues the same run with 0x005f, 0x0060 and 0x0061.
	 */
	public static final int call_card_another_ongoing_call = 0x7f0b005c;
	public static final int call_card_another_ongoing_call_name = 0x7f0b005d;
	public static final int call_card_another_ongoing_call_state = 0x7f0b005e;
	public static final int call_card_another_onhold_call = 0x7f0b005f;
	public static final int call_card_another_onhold_call_name = 0x7f0b0060;
	public static final int call_card_another_onhold_call_state = 0x7f0b0061;
	/**
	 * call_card_quick_btns at 0x0062 is followed by speaker 0x0063, mute 0x0064, hold 0x0065 and
	 * this bluetooth button at 0x0066, one run of five values.
	 */
	public static final int call_card_bluetooth_btn = 0x7f0b0066;
	public static final int call_card_call_type = 0x7f0b0059;
	public static final int call_card_call_type_bak = 0x7f0b004f;
	public static final int call_card_caller_name = 0x7f0b004e;
	public static final int call_card_caller_name_container = 0x7f0b004d;
	public static final int call_card_caller_number = 0x7f0b0050;
	public static final int call_card_contact_img = 0x7f0b0057;
	public static final int call_card_diversion_number = 0x7f0b0051;
	public static final int call_card_end_btn = 0x7f0b0054;
	public static final int call_card_features_list_item_img = 0x7f0b0046;
	public static final int call_card_features_list_item_text = 0x7f0b0047;
	public static final int call_card_header = 0x7f0b004a;
	public static final int call_card_header_bottom = 0x7f0b0052;
	public static final int call_card_hold_btn = 0x7f0b0065;
	public static final int call_card_incall_features = 0x7f0b0042;
	public static final int call_card_incall_features_list = 0x7f0b0043;
	public static final int call_card_incall_features_loading = 0x7f0b0044;
	public static final int call_card_incall_features_unavailable = 0x7f0b0045;
	public static final int call_card_indicator = 0x7f0b0049;
	public static final int call_card_layout = 0x7f0b0048;
	public static final int call_card_mute_btn = 0x7f0b0064;
	public static final int call_card_quick_btns = 0x7f0b0062;
	public static final int call_card_secure_call_img = 0x7f0b005a;
	public static final int call_card_sliding_tab = 0x7f0b0056;
	public static final int call_card_sliding_tab_holder = 0x7f0b0055;
	public static final int call_card_speaker_btn = 0x7f0b0063;
	public static final int call_card_state = 0x7f0b0058;
	public static final int call_card_twelve_key_dialer = 0x7f0b0040;
	public static final int call_card_view_pager = 0x7f0b0053;
	public static final int call_icon = 0x7f0b00c3;
	public static final int call_quality = 0x7f0b004b;
	public static final int call_type_icon = 0x7f0b00bf;
	public static final int checked = 0x7f0b00b9;
	public static final int contactIcon = 0x7f0b0069;
	public static final int contactLayoutHeader = 0x7f0b006e;
	public static final int contactList = 0x7f0b0075;
	public static final int contactOrganization = 0x7f0b006c;
	public static final int contactPicture = 0x7f0b006a;
	public static final int contactSearchIco = 0x7f0b0070;
	public static final int contactSearchPicker = 0x7f0b0071;
	public static final int contactSuggestion = 0x7f0b00da;
	public static final int contactTxtCategoryHeader = 0x7f0b006f;
	public static final int contactTxtEntry = 0x7f0b006d;
	public static final int contactTxtName = 0x7f0b006b;
	public static final int conversationContactPicker = 0x7f0b007a;
	public static final int conversationInput = 0x7f0b007c;
	public static final int conversationSendBtn = 0x7f0b007d;
	public static final int conversationSenderName = 0x7f0b007e;
	public static final int conversationSenderText = 0x7f0b0080;
	public static final int conversationSenderTime = 0x7f0b007f;
	public static final int conversationUser = 0x7f0b0077;
	public static final int conversationUserImg = 0x7f0b0078;
	public static final int conversationUserName = 0x7f0b0079;
	public static final int conversationUserPresence = 0x7f0b007b;
	public static final int date = 0x7f0b00c2;
	public static final int deleteButton = 0x7f0b00b7;
	public static final int dialButton = 0x7f0b00b5;
	public static final int dialerLabel = 0x7f0b00d9;
	public static final int dialer_offline_overlay = 0x7f0b0041;
	public static final int dialogEditText = 0x7f0b00d2;
	public static final int dialogSubtitle = 0x7f0b00d1;
	public static final int dialogTextBottom = 0x7f0b00d3;
	/**
	 * Also a LayoutIds name, where its value is 0x7f03002a; this view ID, 0x7f0b0081, sits just
	 * before the keypad digits, with one at 0x0082.
	 */
	public static final int dialpad = 0x7f0b0081;
	public static final int digits = 0x7f0b00d8;
	/**
	 * disableHome through useLogo take 0x000a to 0x000f in name order, and with wrap_content
	 * 0x0006, listMode 0x0007, normal 0x0008, tabMode 0x0009, none 0x0010, triangle 0x0011 and
	 * underline 0x0012 they fill 0x0006 to 0x0012, between abs__progress_horizontal (0x0005) and
	 * TextView01 (0x0013).
	 */
	public static final int disableHome = 0x7f0b000a;
	public static final int drawer_counter = 0x7f0b0091;
	public static final int drawer_counter_txt = 0x7f0b0092;
	public static final int drawer_icon = 0x7f0b0090;
	public static final int drawer_switch = 0x7f0b0067;
	public static final int editTextSearch = 0x7f0b0072;
	public static final int edit_query = 0x7f0b0032;
	public static final int eight = 0x7f0b0089;
	public static final int favoritesEdit = 0x7f0b0098;
	public static final int favoritesItemName = 0x7f0b009b;
	public static final int favoritesItemPic = 0x7f0b009a;
	public static final int favoritesItemPresence = 0x7f0b009c;
	public static final int favoritesItemShadow = 0x7f0b0099;
	public static final int favoritesList1 = 0x7f0b0097;
	public static final int favoritesSeparator = 0x7f0b009d;
	/**
	 * Each imageViewFeature value is two above the matching feature value: 0x00ef to 0x00f1,
	 * 0x0107 to 0x0109 and 0x010b to 0x010d.
	 */
	public static final int feature1 = 0x7f0b00ef;
	public static final int feature2 = 0x7f0b0107;
	public static final int feature3 = 0x7f0b010b;
	public static final int featuresMain = 0x7f0b00ee;
	public static final int featuresScroll = 0x7f0b00ed;
	public static final int five = 0x7f0b0086;
	public static final int four = 0x7f0b0085;
	/**
	 * Each call-forward frame's paired text view holds the frame's value plus one: Always 0x0100
	 * and 0x0101, Cancel 0x00fb and 0x00fc, OnBusy 0x0102 and 0x0103, OnNoAnswer 0x0104 and
	 * 0x0105.
	 */
	public static final int frameLayoutCFAlways = 0x7f0b0100;
	public static final int frameLayoutCFCancel = 0x7f0b00fb;
	public static final int frameLayoutCFOnBusy = 0x7f0b0102;
	public static final int frameLayoutCFOnNoAnswer = 0x7f0b0104;
	public static final int header_line = 0x7f0b0074;
	public static final int history_entry = 0x7f0b00bd;
	public static final int homeAsUp = 0x7f0b000b;
	public static final int icon = 0x7f0b008e;
	public static final int imDropdown = 0x7f0b0110;
	public static final int image = 0x7f0b00b2;
	public static final int imageViewFeature1 = 0x7f0b00f1;
	public static final int imageViewFeature2 = 0x7f0b0109;
	public static final int imageViewFeature3 = 0x7f0b010d;
	public static final int imageViewPresenceState = 0x7f0b010f;
	public static final int label = 0x7f0b00c0;
	public static final int layout_root = 0x7f0b00b1;
	public static final int line1 = 0x7f0b00be;
	public static final int linearLayout1 = 0x7f0b00db;
	public static final int linearLayout2 = 0x7f0b00f9;
	public static final int linearLayoutCF = 0x7f0b00f0;
	public static final int linearLayoutCFSettings = 0x7f0b00ff;
	public static final int linearLayoutCFStatus = 0x7f0b00f4;
	public static final int linearLayoutDND = 0x7f0b0108;
	public static final int linearLayoutIM = 0x7f0b010c;
	public static final int list = 0x7f0b0096;
	public static final int listItem = 0x7f0b00a1;
	public static final int listItemFlag = 0x7f0b009e;
	public static final int listItemLabel = 0x7f0b009f;
	public static final int listItemPresence = 0x7f0b00a0;
	public static final int listMode = 0x7f0b0007;
	public static final int main_content_frame = 0x7f0b00a5;
	public static final int main_drawer = 0x7f0b00a6;
	public static final int main_drawer_layout = 0x7f0b00a4;
	public static final int nine = 0x7f0b008a;
	public static final int none = 0x7f0b0010;
	public static final int normal = 0x7f0b0008;
	public static final int number = 0x7f0b00c1;
	public static final int number_field = 0x7f0b00d5;
	public static final int okButton = 0x7f0b00b6;
	/**
	 * Digit keys one to nine take the run 0x0082 to 0x008a, so digit d in that range has low bits
	 * 0x0081 + d, e.g. seven is 0x0081 + 7 = 0x0088; star 0x008b, zero 0x008c and pound 0x008d
	 * follow, so zero does not sit at 0x0081.
	 */
	public static final int one = 0x7f0b0082;
	/**
	 * Each ota_url_manual field is one above its _label: registrar 0x00a9 and 0x00aa, port 0x00ab
	 * and 0x00ac, username 0x00ad and 0x00ae, password 0x00af and 0x00b0.
	 */
	public static final int ota_url_manual_password = 0x7f0b00b0;
	public static final int ota_url_manual_password_label = 0x7f0b00af;
	public static final int ota_url_manual_port = 0x7f0b00ac;
	public static final int ota_url_manual_port_label = 0x7f0b00ab;
	public static final int ota_url_manual_registrar = 0x7f0b00aa;
	public static final int ota_url_manual_registrar_label = 0x7f0b00a9;
	public static final int ota_url_manual_username = 0x7f0b00ae;
	public static final int ota_url_manual_username_label = 0x7f0b00ad;
	public static final int pager = 0x7f0b0068;
	public static final int plusButton = 0x7f0b00b4;
	public static final int plusDialDelete = 0x7f0b00b3;
	public static final int pound = 0x7f0b008d;
	public static final int presence = 0x7f0b00d7;
	public static final int presenceClickPane = 0x7f0b00c6;
	public static final int presenceIndicator = 0x7f0b00c4;
	/**
	 * The presenceList values run 0x0111 to 0x0115 in the order Online, Away, Dnd, Unavailable,
	 * Offline, so sorting these fields by value and by name gives different sequences.
	 */
	public static final int presenceListAway = 0x7f0b0112;
	public static final int presenceListDnd = 0x7f0b0113;
	public static final int presenceListOffline = 0x7f0b0115;
	public static final int presenceListOnline = 0x7f0b0111;
	public static final int presenceListUnavailable = 0x7f0b0114;
	public static final int presenceNewMessage = 0x7f0b00c7;
	public static final int presenceState = 0x7f0b00c5;
	public static final int progressOverlay = 0x7f0b0076;
	/**
	 * Shares its name with LayoutIds.recent_messages_list_header (0x7f030043); here the view value
	 * is 0x7f0b00c9, one above recent_messages_list_header_line at 0x00c8.
	 */
	public static final int recent_messages_list_header = 0x7f0b00c9;
	public static final int recent_messages_list_header_line = 0x7f0b00c8;
	/**
	 * The list item fields take 0x00ca to 0x00ce in the order img, name, time, text, presence.
	 */
	public static final int recent_messages_list_item_img = 0x7f0b00ca;
	public static final int recent_messages_list_item_name = 0x7f0b00cb;
	public static final int recent_messages_list_item_presence = 0x7f0b00ce;
	public static final int recent_messages_list_item_text = 0x7f0b00cd;
	public static final int recent_messages_list_item_time = 0x7f0b00cc;
	public static final int redir_server_dlg_phonenr_field = 0x7f0b00d0;
	public static final int redir_server_dlg_phonenr_label = 0x7f0b00cf;
	public static final int searchProgress = 0x7f0b0073;
	/**
	 * Separator numbers do not follow their values: separator9 is 0x00f3, separator11 0x00f7,
	 * separator7 0x00f8 and separator5 0x0106, and name order puts separator10 and separator11
	 * before separator5 because '1' sorts below '5'.
	 */
	public static final int separator10 = 0x7f0b00fd;
	public static final int separator11 = 0x7f0b00f7;
	public static final int separator5 = 0x7f0b0106;
	public static final int separator6 = 0x7f0b00fe;
	public static final int separator7 = 0x7f0b00f8;
	public static final int separator8 = 0x7f0b00fa;
	public static final int separator9 = 0x7f0b00f3;
	public static final int seven = 0x7f0b0088;
	public static final int showCustom = 0x7f0b000c;
	public static final int showHome = 0x7f0b000d;
	public static final int showTitle = 0x7f0b000e;
	public static final int six = 0x7f0b0087;
	public static final int star = 0x7f0b008b;
	public static final int tabMode = 0x7f0b0009;
	public static final int text = 0x7f0b008f;
	public static final int text1 = 0x7f0b00a7;
	public static final int text2 = 0x7f0b00a8;
	public static final int textView1 = 0x7f0b00dc;
	public static final int textView2 = 0x7f0b00dd;
	public static final int textView4 = 0x7f0b00f5;
	public static final int textViewCFAlways = 0x7f0b0101;
	public static final int textViewCFCancel = 0x7f0b00fc;
	public static final int textViewCFOnBusy = 0x7f0b0103;
	public static final int textViewCFOnNoAnswer = 0x7f0b0105;
	public static final int textViewCFStatus = 0x7f0b00f6;
	public static final int textViewDNDToggle = 0x7f0b010a;
	public static final int textViewFeature1 = 0x7f0b00f2;
	public static final int textViewFeature3 = 0x7f0b010e;
	public static final int text_label = 0x7f0b00d4;
	public static final int three = 0x7f0b0084;
	public static final int top = 0x7f0b00d6;
	public static final int triangle = 0x7f0b0011;
	public static final int two = 0x7f0b0083;
	public static final int txtCallCardDebug = 0x7f0b005b;
	public static final int underline = 0x7f0b0012;
	public static final int useLogo = 0x7f0b000f;
	/**
	 * Each widget button's fields share a run: the voicemail button, icon, indicator and _nr field
	 * take 0x00df to 0x00e2 with its separator at 0x00e3; call log runs 0x00e4 to 0x00e7; chat
	 * takes 0x00e8 to 0x00ea with its separator at 0x00eb; features follows at 0x00ec.
	 */
	public static final int widget_btn_call_log = 0x7f0b00e4;
	public static final int widget_btn_call_log_indicator = 0x7f0b00e6;
	public static final int widget_btn_call_log_nr = 0x7f0b00e7;
	public static final int widget_btn_chat = 0x7f0b00e8;
	public static final int widget_btn_chat_indicator = 0x7f0b00e9;
	public static final int widget_btn_chat_nr = 0x7f0b00ea;
	public static final int widget_btn_client = 0x7f0b00de;
	public static final int widget_btn_features = 0x7f0b00ec;
	public static final int widget_btn_voicemail = 0x7f0b00df;
	public static final int widget_btn_voicemail_indicator = 0x7f0b00e1;
	public static final int widget_btn_voicemail_nr = 0x7f0b00e2;
	public static final int widget_icon_call_log = 0x7f0b00e5;
	public static final int widget_icon_voicemail = 0x7f0b00e0;
	public static final int widget_separator_chat = 0x7f0b00eb;
	public static final int widget_separator_voicemail = 0x7f0b00e3;
	/**
	 * Although it sits near the end of the name order, wrap_content holds one of the lowest
	 * values, 0x0006.
	 */
	public static final int wrap_content = 0x7f0b0006;
	/**
	 * Last field by name; its value 0x008c sits among the keypad digits, between star and pound.
	 */
	public static final int zero = 0x7f0b008c;
	// END OF ViewIds

} // End of public final class ViewIds
