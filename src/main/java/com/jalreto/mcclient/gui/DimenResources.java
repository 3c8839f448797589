/*
 * Holds 27 compile-time int constants declared alphabetically, whose distinct values fill
 * 2131296256 to 2131296282 without gaps. Javac inlines them into the classes that read them, so
 * changing a value means rebuilding those classes.
 */
package com.jalreto.mcclient.gui;

public final class DimenResources {
  public static final int abs__action_bar_default_height = 2131296257;
  public static final int abs__action_bar_icon_vertical_padding = 2131296258;
  public static final int abs__action_bar_subtitle_bottom_margin = 2131296262;
  public static final int abs__action_bar_subtitle_text_size = 2131296260;
  public static final int abs__action_bar_subtitle_top_margin = 2131296261;
  public static final int abs__action_bar_title_text_size = 2131296259;
  public static final int abs__action_button_min_width = 2131296263;
  /**
   * Though declared eighth, abs__config_prefDialogWidth has the lowest value, 2131296256, one
   * below abs__action_bar_default_height.
   */
  public static final int abs__config_prefDialogWidth = 2131296256;
  public static final int abs__dialog_min_width_major = 2131296269;
  public static final int abs__dialog_min_width_minor = 2131296270;
  public static final int abs__dropdownitem_icon_width = 2131296266;
  public static final int abs__dropdownitem_text_padding_left = 2131296264;
  public static final int abs__dropdownitem_text_padding_right = 2131296265;
  public static final int abs__search_view_preferred_width = 2131296268;
  public static final int abs__search_view_text_min_width = 2131296267;
  /**
   * The default_title_indicator constants take 2131296271 to 2131296278, with footer_line_height
   * (2131296272) numbered before footer_indicator_height (2131296273).
   */
  public static final int default_title_indicator_clip_padding = 2131296271;
  public static final int default_title_indicator_footer_indicator_height = 2131296273;
  public static final int default_title_indicator_footer_indicator_underline_padding = 2131296274;
  public static final int default_title_indicator_footer_line_height = 2131296272;
  public static final int default_title_indicator_footer_padding = 2131296275;
  public static final int default_title_indicator_text_size = 2131296276;
  public static final int default_title_indicator_title_padding = 2131296277;
  public static final int default_title_indicator_top_padding = 2131296278;
  public static final int list_item_height = 2131296279;
  public static final int list_item_height_small = 2131296280;
  /**
   * size is 2131296281 and padding 2131296282, the reverse of their declared order.
   */
  public static final int quickdial_thumbnail_padding = 2131296282;
  public static final int quickdial_thumbnail_size = 2131296281;
}
