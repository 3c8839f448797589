/*
 * Holds one static list of numbers behind synchronized accessors. Both the setter and the getter
 * copy the array, so callers can neither change the stored list nor see later changes. A null list
 * is stored as empty.
 */
package com.jalreto.phone.emergency.data;

/**
 * The emergency numbers (res/raw/emergencycallno, loaded when the service starts): these are
 * always dialled directly over GSM.
 */
public final class EmergencyNumbers {
	private static String[] numbers = new String[0];

	private EmergencyNumbers() {
	}

	public static synchronized void setNumbers(String[] list) {
		numbers = list == null ? new String[0] : list.clone();
	}

	public static synchronized String[] getNumbers() {
		return numbers.clone();
	}
}
