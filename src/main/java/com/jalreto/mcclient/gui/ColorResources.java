/*
 * Holds 75 public static final int constants, declared alphabetically by name rather than by
 * value. Each initializer is a compile-time constant, so javac copies the number into every class
 * that reads it, and a changed value only reaches callers after they are recompiled. The values
 * are distinct and fill every integer from 2131230720 to 2131230794, so a new constant needs a
 * number outside that range or it will equal an existing one.
 */
package com.jalreto.mcclient.gui;

public final class ColorResources {
  /**
   * The abs__ constants take 2131230720 to 2131230725, plus 2131230790 to 2131230793 for the four
   * primary_text ones declared below.
   */
  public static final int abs__background_holo_dark = 2131230720;
  public static final int abs__background_holo_light = 2131230721;
  public static final int abs__bright_foreground_disabled_holo_dark = 2131230724;
  public static final int abs__bright_foreground_disabled_holo_light = 2131230725;
  public static final int abs__bright_foreground_holo_dark = 2131230722;
  public static final int abs__bright_foreground_holo_light = 2131230723;
  public static final int abs__primary_text_disable_only_holo_dark = 2131230790;
  public static final int abs__primary_text_disable_only_holo_light = 2131230791;
  public static final int abs__primary_text_holo_dark = 2131230792;
  public static final int abs__primary_text_holo_light = 2131230793;
  public static final int additional_call_bg_color = 2131230735;
  public static final int additional_call_bg_color_pressed = 2131230736;
  public static final int btn_contacts_color = 2131230785;
  public static final int btn_corporate_contacts_color = 2131230787;
  /**
   * In each btn_dial group the values run start, center, end consecutively even though center is
   * declared first, for example action normal uses 2131230768, 2131230769 and 2131230770; each
   * selected triple sits directly below its normal triple, so action selected takes 2131230765 to
   * 2131230767.
   */
  public static final int btn_dial_action_normal_center_color = 2131230769;
  public static final int btn_dial_action_normal_end_color = 2131230770;
  public static final int btn_dial_action_normal_start_color = 2131230768;
  public static final int btn_dial_action_selected_center_color = 2131230766;
  public static final int btn_dial_action_selected_end_color = 2131230767;
  public static final int btn_dial_action_selected_start_color = 2131230765;
  public static final int btn_dial_exrta_normal_center_color = 2131230763;
  public static final int btn_dial_exrta_normal_end_color = 2131230764;
  public static final int btn_dial_exrta_normal_start_color = 2131230762;
  public static final int btn_dial_exrta_selected_center_color = 2131230760;
  public static final int btn_dial_exrta_selected_end_color = 2131230761;
  public static final int btn_dial_exrta_selected_start_color = 2131230759;
  public static final int btn_dial_normal_center_color = 2131230775;
  public static final int btn_dial_normal_end_color = 2131230776;
  public static final int btn_dial_normal_start_color = 2131230774;
  public static final int btn_dial_selected_center_color = 2131230772;
  public static final int btn_dial_selected_end_color = 2131230773;
  public static final int btn_dial_selected_start_color = 2131230771;
  public static final int btn_dial_textfield_normal_center_color = 2131230781;
  public static final int btn_dial_textfield_normal_end_color = 2131230782;
  public static final int btn_dial_textfield_normal_start_color = 2131230780;
  public static final int btn_dial_textfield_selected_center_color = 2131230778;
  public static final int btn_dial_textfield_selected_end_color = 2131230779;
  public static final int btn_dial_textfield_selected_start_color = 2131230777;
  public static final int btn_presence_color = 2131230786;
  /**
   * The four state colors are consecutive but not in name order: blue 2131230739, orange
   * 2131230740, green 2131230741, red 2131230742.
   */
  public static final int call_card_color_state_blue = 2131230739;
  public static final int call_card_color_state_green = 2131230741;
  public static final int call_card_color_state_orange = 2131230740;
  public static final int call_card_color_state_red = 2131230742;
  public static final int call_card_light_color = 2131230747;
  public static final int call_card_text_first_color = 2131230732;
  public static final int call_card_text_sec_color = 2131230733;
  /**
   * As with the button gradients, start (2131230783) is numbered one below end (2131230784).
   */
  public static final int contact_search_bar_end_color = 2131230784;
  public static final int contact_search_bar_start_color = 2131230783;
  public static final int default_title_indicator_selected_color = 2131230737;
  public static final int default_title_indicator_text_color = 2131230738;
  public static final int drawer_bg = 2131230749;
  public static final int drawer_divider = 2131230748;
  public static final int dtmf_dialer_display_text = 2131230726;
  public static final int end_call_btn_state_normal = 2131230745;
  public static final int end_call_btn_state_pressed = 2131230746;
  /**
   * These three take 2131230750, 2131230751 and 2131230752 in the order highlight, theme_light,
   * theme_dark, which is the reverse of the declared order for the two theme variants.
   */
  public static final int highlight = 2131230750;
  public static final int highlight_theme_dark = 2131230752;
  public static final int highlight_theme_light = 2131230751;
  public static final int navigation = 2131230788;
  public static final int navigation_bars = 2131230753;
  public static final int navigation_highlight = 2131230789;
  public static final int person_details_bg_color = 2131230734;
  /**
   * tab_indicator_text holds the highest value in the class, 2131230794.
   */
  public static final int tab_indicator_text = 2131230794;
  public static final int tab_normal_color = 2131230758;
  public static final int tab_selected_color = 2131230757;
  public static final int text_primary = 2131230755;
  public static final int text_secondary = 2131230756;
  public static final int toggle_btn_indicator_color = 2131230744;
  public static final int toggle_btn_pressed_bg_color = 2131230743;
  /**
   * By value the plain colors run white 2131230727, translucent 2131230728, translucent_white
   * 2131230729, translucent_black 2131230730, transparent 2131230731.
   */
  public static final int translucent = 2131230728;
  public static final int translucent_black = 2131230730;
  public static final int translucent_white = 2131230729;
  public static final int transparent = 2131230731;
  public static final int white = 2131230727;
  public static final int widget_separator = 2131230754;
}
