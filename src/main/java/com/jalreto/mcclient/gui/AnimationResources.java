/*
 * Holds two compile-time int constants that javac copies into every class reading them.
 */
package com.jalreto.mcclient.gui;

public final class AnimationResources {
  public static final int options_panel_enter = 2130968576;
  public static final int options_panel_exit  = 2130968577;
}
