/*
 * Callback with one method; the client's activation listeners implement it to decide what follows
 * the activation dialog.
 */
package com.jalreto.mcclient.gui;

/**
 * Told how an activation dialog ended: true when a licence key was accepted, false when the
 * dialog was left without activating.
 */
public interface ActivationListener {

	void onActivationResult(boolean result);
}
