/*
 * The dialog steps, stored in ActivationSnapshot so a recreated dialog can show the same one
 * again.
 */
package com.jalreto.mcclient.gui;

/**
 * The step the activation dialog shows.
 */
public enum ActivationState {
	ACTIVATE_NOW_OR_LATER,
	EXIPIRED_TRAIL,
	ENTERING_ACTIVATION_KEY,
	ACTIVATION_SUCCESS,
	ACTIVATION_FAILED
}
