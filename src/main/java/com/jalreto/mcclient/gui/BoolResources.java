/*
 * Holds six compile-time int constants with distinct values from 2131165184 to 2131165189,
 * declared alphabetically rather than by value, so embed_tabs holds the lowest number.
 */
package com.jalreto.mcclient.gui;

public final class BoolResources {
  public static final int abs__action_bar_embed_tabs 				= 2131165184;
  public static final int abs__action_bar_expanded_action_views_exclusive = 2131165186;
  public static final int abs__config_actionMenuItemAllCaps 		= 2131165188;
  public static final int abs__config_allowActionMenuItemTextWithIcon	= 2131165189;
  public static final int abs__config_showMenuShortcutsWhenKeyboardPresent = 2131165187;
  public static final int abs__split_action_bar_is_narrow			= 2131165185;
}
