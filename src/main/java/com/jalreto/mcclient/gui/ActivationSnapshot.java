/*
 * Mutable holder with no checks. Its fields start as null or false and hold whatever was last set,
 * so a reader must handle a snapshot taken before a step was chosen.
 */
package com.jalreto.mcclient.gui;

/**
 * The state of an activation dialog, handed across a configuration change so the new activity can
 * show the same step again.
 */
public final class ActivationSnapshot {

	private ActivationState dialogState;
	private LicenseState licenseState;
	/**
	 * The licence key held for the entry step; null until it is set.
	 */
	private String pendingKey;
	private boolean smsActivation;

	public ActivationSnapshot() {
	}

	public final ActivationState getDialogState() {
		return dialogState;
	}

	public final void setDialogState(ActivationState dialogState) {
		this.dialogState = dialogState;
	}

	public final LicenseState getLicenseState() {
		return licenseState;
	}

	public final void setLicenseState(LicenseState licenseState) {
		this.licenseState = licenseState;
	}

	public final String getPendingKey() {
		return pendingKey;
	}

	public final void setPendingKey(String pendingKey) {
		this.pendingKey = pendingKey;
	}

	/**
	 * True when the dialog was opened for a licence that arrived by SMS.
	 */
	public final boolean hasSmsActivation() {
		return smsActivation;
	}
}
