package com.jalreto.mcclient.gui;

/**
 * The values use type byte 0x0a, the integer resource type, and are read through
 * Resources.getInteger rather than looked up as views.
 */
public final class IntegerResources
{
	// START OF IntegerResources
	public static final int abs__max_action_buttons = 0x7f0a0000;
	// END OF IntegerResources

} // End of public final class IntegerResources
