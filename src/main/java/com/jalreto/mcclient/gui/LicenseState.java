/*
 * Kept next to ActivationState in an ActivationSnapshot, so a recreated dialog resumes from the
 * same entry point.
 */
package com.jalreto.mcclient.gui;

/**
 * How the activation flow was entered: offered during the trial, forced by an expired trial, or
 * started from the key entry of the licensing settings.
 */
public enum LicenseState {
	ACTIVATE_NOW_OR_LATER,
	LICENSE_EXPIRED,
	KEY_INPUT_STARTED
}
