/*
 * Logs a voice quality score as a warning.
 */
package com.jalreto.mcclient.service;

/**
 * Records a bad voice quality score (jitter and packet loss, weighted equally) in the log.
 */
final class VoiceQualityReporter {
	private VoiceQualityReporter() {
	}

	static void report(double score) {
		Logger.warn("VoiceQuality", "unacceptable voice quality, score " + score);
	}
}
