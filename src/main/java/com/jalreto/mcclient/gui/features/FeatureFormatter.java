/*
 * Stateless helper. format checks the placeholder names in a fixed order and replaces the first
 * one found; if none is found, it joins sequence and number according to the prefixed flag.
 */
package com.jalreto.mcclient.gui.features;

/**
 * Puts a number (or a picked date or time) into a feature's DTMF sequence: in place of its
 * placeholder, or after a prefixed sequence, or before a suffixed one.
 */
public final class FeatureFormatter {

	/** Longer names first, since "NUMBER", "TIME" and "DATE" are part of the others. */
	private static final String[] PLACEHOLDERS = { "FASTFORWARDNUMBER", "DESKNUMBER", "TAKENUMBER",
			"NUMBER", "TIMEHHMM", "TIMEMMHH", "TIME", "DATEMMDD", "DATEDDMM", "DATE" };

	private FeatureFormatter() {
	}

	/**
	 * @param sequence the feature's DTMF sequence, e.g. "**47NUMBER" or "*21"
	 * @param number the number to put in
	 * @param prefixed whether the sequence goes before the number when it has no placeholder
	 * @return e.g. "**47200" for ("**47NUMBER", "200", true), "*21200" for ("*21", "200", true)
	 */
	public static String format(String sequence, String number, boolean prefixed) {
		if (sequence == null) {
			sequence = "";
		}
		if (number == null) {
			number = "";
		}
		// Only the first occurrence of the first matching name is replaced. For example,
		// ("*DATEDDMM#", "2412") finds DATEDDMM at index 1 and gives "*2412#", whereas matching
		// DATE first would leave DDMM behind.
		for (int i = 0; i < PLACEHOLDERS.length; i++) {
			int at = sequence.indexOf(PLACEHOLDERS[i]);
			if (at >= 0) {
				return sequence.substring(0, at) + number + sequence.substring(at + PLACEHOLDERS[i].length());
			}
		}
		// prefixed has an effect only here; a sequence with a placeholder ignores it.
		return prefixed ? sequence + number : number + sequence;
	}
}
