/*
 * Converts between millisecond durations and hours, minutes and seconds, dropping whole days, and
 * defines six preset durations in milliseconds from zero to one hour.
 */
package com.renrinix.minikitneo2.android.utils;

import java.util.Locale;

public abstract class ConverterUtils {

	/**
	 * pos1 is 300,000 ms and pos5 is 3,600,000 ms.
	 */
	public static final int pos0 = (int) convertTimeToMillis(0, 0); //min
	public static final int pos1 = (int) convertTimeToMillis(0, 5); //min
	public static final int pos2 = (int) convertTimeToMillis(0, 10); //min
	public static final int pos3 = (int) convertTimeToMillis(0, 15); //min
	public static final int pos4 = (int) convertTimeToMillis(0, 30); //30 min
	public static final int pos5 = (int) convertTimeToMillis(1, 0); // hour

	public static String convertMillisToTime(long millis) {
		// 90,061,000 ms (25 h 1 min 1 s) gives "01:01", because hours are taken modulo 24.
		return String.format(Locale.getDefault(), "%02d:%02d",
				(int) ((millis / (1000 * 60 * 60)) % 24),
				(int) ((millis / (1000 * 60)) % 60));
	}

	public static String convertMillisToTimeHHmmss(long millis) {
		int hours = (int) ((millis / (1000 * 60 * 60)) % 24);
		int minutes = (int) ((millis / (1000 * 60)) % 60);
		int seconds = (int) ((millis / (1000)) % 60);
		return String.format(Locale.getDefault(), "%dh %dm %ds", hours, minutes, seconds);
	}

	public static int convertMillisToHours(long millis) {
		return (int) ((millis / (1000 * 60 * 60)) % 24);
	}

	public static int convertMillisToMinutes(long millis) {
		return (int) ((millis / (1000 * 60)) % 60);
	}

	public static long convertTimeToMillis(int hourOfDay, int minute) {
		// The sum is computed in int and only then widened to long, so results beyond about 596
		// hours wrap around.
		return hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000;
	}
}
