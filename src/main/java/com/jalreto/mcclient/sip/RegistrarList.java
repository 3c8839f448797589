/*
 * A lazily created singleton holding an ordered list of registrar names without duplicates, plus
 * an index into it. update replaces the list from the header, switchToNextRegistrar walks it for
 * failover and wraps back to the first, and refresh and clear follow settings changes. Every
 * method synchronizes on the instance, so current always points at an element while the list is
 * non-empty and is 0 when it is empty.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

import java.util.Vector;

/**
 * The registrars the server named in X-Jalreto-Registrar of a REGISTER 200 (a list separated by
 * commas, semicolons or blanks), and which of them is in use. While the list is empty the
 * configured registrar (SipSettings/registrar) is used.
 */
public final class RegistrarList {

	private static final String TAG = "FmcRegistrarList";

	private static RegistrarList instance;

	private final Vector<String> registrars = new Vector<String>();

	private int current = 0;

	public static synchronized RegistrarList getInstance() {
		if (instance == null) {
			instance = new RegistrarList();
		}
		return instance;
	}

	/** The registrar in use, or null while the server named none. */
	public synchronized String getCurrentRegistrar() {
		return registrars.isEmpty() ? null : registrars.elementAt(current);
	}

	/**
	 * Takes the list of a REGISTER 200. The registrar in use stays when the new list names it,
	 * otherwise the first one is used.
	 */
	public synchronized void update(String headerValue) {
		// The name in use is read before the list is cleared, so it can be found again in the new
		// list.
		String inUse = getCurrentRegistrar();
		registrars.removeAllElements();
		current = 0;
		// Example: "r1, r2;r1 r3" gives r1, r2, r3; the duplicate r1 and any empty piece, such as
		// one from a leading separator, are dropped.
		for (String name : headerValue.split("[,;\\s]+")) {
			if (AppUtils.isNotEmpty(name) && !registrars.contains(name)) {
				registrars.addElement(name);
			}
		}
		// Example: with r2 in use and a new list of r3, r2, current becomes 1; if the new list
		// lacks r2, current stays 0.
		if (inUse != null && registrars.contains(inUse)) {
			current = registrars.indexOf(inUse);
		}
		AppUtils.log(TAG, "registrars: " + registrars + ", in use: " + getCurrentRegistrar(), LogLevel.DEBUG);
	}

	/**
	 * Moves on to the next registrar of the list.
	 *
	 * @return false when there is none left (the list starts over with the first one)
	 */
	public synchronized boolean switchToNextRegistrar() {
		// Example: with three registrars and current 2, this returns false and resets to 0; with
		// current 0 it moves to 1 and returns true. An empty list also returns false.
		if (current + 1 < registrars.size()) {
			current++;
			AppUtils.log(TAG, "switched to registrar " + getCurrentRegistrar(), LogLevel.INFO);
			return true;
		}
		current = 0;
		return false;
	}

	/** More than one registrar is known: one can take over when the other fails. */
	public synchronized boolean isWorkerBossAvailable() {
		return registrars.size() > 1;
	}

	/**
	 * The configured registrar changed: it is used when the list names it, otherwise the list
	 * (learnt from the old registrar) is dropped.
	 */
	public synchronized void refresh() {
		String configured = SettingsStore.getValue(AppUtils.getContext(), "SipSettings", "registrar", "");
		// The match is by exact string, so a configured name that differs only in case or spacing
		// clears the list.
		int index = registrars.indexOf(configured);
		if (index >= 0) {
			current = index;
		} else {
			clear();
		}
	}

	/** Forgets the list (factory reset). */
	public synchronized void clear() {
		registrars.removeAllElements();
		current = 0;
	}
}
