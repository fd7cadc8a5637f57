/*
 * Reads and writes app-wide settings and small pieces of state in one private SharedPreferences
 * file named by COMMON_PREFS. Every accessor fetches that file from the given Context, so any
 * Context of the app sees the same values, and a null Context fails with NullPointerException.
 * Setters write through commit(), whose boolean result is ignored. Getters return a fixed default
 * when a key was never written, and the defaults differ per key, so callers that must tell an
 * unset value from a default use the contains methods where they exist.
 */
package com.renrinix.minikitneo2.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrinix.minikitneo2.android.fragment.RegisterFragment;

public class PrefUtils {
	
	/**
	 * File name shared by every accessor; renaming it starts from an empty file, so all saved
	 * values are lost.
	 */
	public final static String COMMON_PREFS = "common_prefs";
	
	//PREF KEYS
	
	private static final String PREF_THEME = "is_phonn_paired";
	/**
	 * These string values are the keys on disk. Changing one makes previously stored data
	 * unreachable, and two constants with the same value would overwrite each other.
	 */
	private static final String PREF_RESTART_THEME = "is_theme_Restarting";
	private static final String PREF_REPLY_ACTIVE = "reply_active";
	private static final String PREF_REPLY_CALLS = "reply_calls";
	private static final String PREF_REPLY_SMS = "reply_sms";
	private static final String PREF_IS_ANALYTICS_ACTIVATED = "is_analytics_activated";
	private static final String PREF_DIALOG_ANOTHER_PHONE_IS_APPEARING = "message_another_phone_is_appearing";
	private static final String PREF_IS_PHONE_PAIRED = "is_phone_pared";
	private static final String PREF_REPLY_LAST_NUMBER = "reply_last_number";
	private static final String PREF_REPLY_SMS_TEXT = "reply_sms_text";
	private static final String PREF_NOTE = "note";
	private static final String PREF_LAT = "latitude";
	private static final String PREF_LNG = "longtitude";
	private static final String PREF_USER_EMAIL = "user_email";
	private static final String PREF_USER_NEWSLETTER_AGREED = "newsletter_agreed";
	private static final String PREF_REGISTERED_EMAIL = "registered_email";
	private static final String PREF_PI = "pi";
	private static final String PREF_DELAYED_PI = "delayed_pi";
	private static final String PREF_LAUNCH_COUNT = "launch_counter";
	private static final String PREF_STATISTIC_SEND_TIME = "statistic_send_time";
	private static final String PREF_AUTOMATIC_THEME_CODE = "automatice_theme_code";
	private static final String PREF_INIT = "init_time";
	private static final String PREF_LAST_EXPANDED_POSITION = "last_opened_position";
	/**
	 * Public, unlike the other keys, so code outside this class can refer to the same stored flag.
	 */
	public static final String COMMON_DRIVING_ALERT = "COMMON_DRIVING_ALERT";
	private static final String PREF_HFP_WAITING_FOR_NOTIFY = "waiting_for_notify";
	private static final String PREF_PARKING_AUTO_STOP_NEEDED = "driving_auto_stop_needed";
	private static final String PREF_DRIVING_AUTO_START_NEEDED = "driving_auto_start_needed";

	// GET/SET functions

	public static boolean getIsHFPWaitingForNotify(Context context) {
		// Defaults to false, so a device that never stored the flag is treated as not waiting.
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.getBoolean(PREF_HFP_WAITING_FOR_NOTIFY, false);
	}
	
	public static void setIsHFPWaitingForNotify(Context context, boolean waiting) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// commit() writes synchronously on the calling thread and blocks until the write finishes.
		sP.edit().putBoolean(PREF_HFP_WAITING_FOR_NOTIFY, waiting).commit();
	}
	
	public static void setTheme(Context context, int theme) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putInt(PREF_THEME, theme).commit();
	}
	
	public static int getTheme(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Falls back to ThemeUtils.THEME_DEFAULT (2) when no theme was stored, and getThemeResId
		// maps that value to the default style.
		return sP.getInt(PREF_THEME, ThemeUtils.THEME_DEFAULT);
	}
	
	public static void setIsRestartTheme(Context context, boolean isRestarting) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putBoolean(PREF_RESTART_THEME, isRestarting).commit();
	}
	
	public static boolean getIsRestartTheme(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.getBoolean(PREF_RESTART_THEME, false);
	}
	
	public static void setIsAlertShowing(Context context, boolean show) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Uses the public COMMON_DRIVING_ALERT key rather than a private constant.
		sP.edit().putBoolean(COMMON_DRIVING_ALERT, show).commit();
	}
	
	public static boolean getIsAlertShowing(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.getBoolean(COMMON_DRIVING_ALERT, false);
	}
	
	public static void setIsDialogAnotherPhoneConnectedAppearing(Context context, boolean isAppearing) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putBoolean(PREF_DIALOG_ANOTHER_PHONE_IS_APPEARING, isAppearing).commit();
	}
	
	public static boolean getIsDialogAnotherPhoneConnectedAppearing(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.getBoolean(PREF_DIALOG_ANOTHER_PHONE_IS_APPEARING, false);
	}

	public static void setIsDrivingAutoStartNeeded(Context context, boolean isNeeded) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putBoolean(PREF_DRIVING_AUTO_START_NEEDED, isNeeded).commit();
	}

	public static boolean getIsDrivingAutoStartNeeded(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.getBoolean(PREF_DRIVING_AUTO_START_NEEDED, false);
	}

	public static void setIsParkingAutoStopNeeded(Context context, boolean isNeeded) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putBoolean(PREF_PARKING_AUTO_STOP_NEEDED, isNeeded).commit();
	}

	public static boolean getIsParkingAutoStopNeeded(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.getBoolean(PREF_PARKING_AUTO_STOP_NEEDED, false);
	}

	public static void setIsParied(Context context, boolean isPaired) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putBoolean(PREF_IS_PHONE_PAIRED, isPaired).commit();
	}
	
	public static boolean isParied(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Defaults to false until setIsParied stores a value.
		return sP.getBoolean(PREF_IS_PHONE_PAIRED, false);
	}
	
	public static void setAnalyticsActivated(Context context, boolean isActivated) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putBoolean(PREF_IS_ANALYTICS_ACTIVATED, isActivated).commit();
	}
	
	public static boolean isAnalyticsActivated(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Unlike the other flags, this one defaults to true, so analytics count as enabled until
		// setAnalyticsActivated(context, false) is stored.
		return sP.getBoolean(PREF_IS_ANALYTICS_ACTIVATED, true);
	}
	
	public static String getSmsReplyText(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Returns null when no text was saved, whereas getLastNumber and getNote return an empty
		// string, so callers must check for null here.
		return sP.getString(PREF_REPLY_SMS_TEXT, null);
	}
	
	public static void setSmsReplyText(Context context, String text) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putString(PREF_REPLY_SMS_TEXT, text).commit();
	}
	
	public static void setLastNumber(Context context, String number) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Saved as given, including an empty string, so getLastNumber returns "" both for that and
		// for a number never saved.
		sP.edit().putString(PREF_REPLY_LAST_NUMBER, number).commit();
	}
	
	public static String getLastNumber(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.getString(PREF_REPLY_LAST_NUMBER, "");
	}
	
	public static void setReplyState(Context context, boolean state) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// The reply master flag and the per-channel flags for calls and SMS sit under separate
		// keys and all default to false, so setting one does not change the others.
		sP.edit().putBoolean(PREF_REPLY_ACTIVE, state).commit();
	}
	
	public static boolean getReplyState(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.getBoolean(PREF_REPLY_ACTIVE, false);
	}
	
	public static void setReplyCallsState(Context context, boolean state) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putBoolean(PREF_REPLY_CALLS, state).commit();
	}
	
	public static boolean getReplyCallsState(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.getBoolean(PREF_REPLY_CALLS, false);
	}
	
	public static void setReplySmsState(Context context, boolean state) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putBoolean(PREF_REPLY_SMS, state).commit();
	}
	
	public static boolean getReplySmsState(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.getBoolean(PREF_REPLY_SMS, false);
	}
	
	public static void setNote(Context context, String text) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putString(PREF_NOTE, text).commit();
	}
	
	public static String getNote(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Returns an empty string when no note was saved.
		return sP.getString(PREF_NOTE, "");
	}
	
	/**
	 * Coordinates are kept as float, so values that came from a double lose precision beyond
	 * float's roughly seven significant digits.
	 */
	public static void setLatitude(Context context, float lat) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putFloat(PREF_LAT, lat).commit();
	}
	
	public static float getLatitude(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Returns 0 when nothing is stored, the same value LocationManagerMynos uses for an
		// unknown position.
		return sP.getFloat(PREF_LAT, 0);
	}
	
	public static void setLongtitude(Context context, float lon) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putFloat(PREF_LNG, lon).commit();
	}
	
	public static float getLongtitude(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.getFloat(PREF_LNG, 0);
	}

	public static void setRegisterEmail(Context context, String email) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putString(PREF_REGISTERED_EMAIL, email).commit();
	}

	public static String getRegisterEmail(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Returns an empty string until setRegisterEmail stores an address.
		return sP.getString(PREF_REGISTERED_EMAIL, "");
	}
	
	/**
	 * Only stores the given count; incrementing means reading getAppLaunchCounter, adding one and
	 * writing the sum back here.
	 */
	public static void setAppLaunchCounter(Context context, int lounchCount) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putInt(PREF_LAUNCH_COUNT, lounchCount).commit();
	}
	
	public static int getAppLaunchCounter(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.getInt(PREF_LAUNCH_COUNT, 0);
	}
	
	/**
	 * Writes the email and the newsletter flag in a single editor and one commit, so both keys
	 * appear together. A null regInfo throws NullPointerException before anything is written.
	 */
	public static void setDelayedRegInfo(Context context, RegisterFragment.RegInfo regInfo) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit()
			.putString(PREF_USER_EMAIL, regInfo.getEmail())
			.putBoolean(PREF_USER_NEWSLETTER_AGREED, regInfo.isAgreeNewsletter())
			.commit();
	}
	
	/**
	 * Returns "" and false when nothing is stored, which cannot be told apart from a stored empty
	 * email without consent, so check containsDelayedRegInfo first.
	 */
	public static RegisterFragment.RegInfo getDelayedRegInfo(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		String email = sP.getString(PREF_USER_EMAIL, "");
		boolean isAgreedWithNewsletter = sP.getBoolean(PREF_USER_NEWSLETTER_AGREED, false);
		return new RegisterFragment.RegInfo(email, isAgreedWithNewsletter);
	}
	
	/**
	 * True only when both keys exist. removeDelayedRegInfo deletes them in two separate commits,
	 * so a reader running between those commits sees false.
	 */
	public static boolean containsDelayedRegInfo(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.contains(PREF_USER_EMAIL) && sP.contains(PREF_USER_NEWSLETTER_AGREED);
	}
	
	public static void removeDelayedRegInfo(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Each key is removed in its own commit and only if present, so calling this with nothing
		// stored performs no write.
		if(sP.contains(PREF_USER_EMAIL)) {
			sP.edit().remove(PREF_USER_EMAIL).commit();
		}
		if(sP.contains(PREF_USER_NEWSLETTER_AGREED)) {
			sP.edit().remove(PREF_USER_NEWSLETTER_AGREED).commit();
		}
	}
	
	public static void setDelayedPiInfo(Context context, String pi) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putString(PREF_DELAYED_PI, pi).commit();
	}
	
	public static String getDelayedPiInfo(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Falls back to the string "-1" when no delayed pi value exists; containsDelayedPiInfo
		// tells an absent value apart from a stored "-1".
		return sP.getString(PREF_DELAYED_PI, "-1");
	}
	
	public static boolean containsDelayedPiInfo(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.contains(PREF_DELAYED_PI);
	}
	
	public static void removeDelayedPiInfo(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Removing an absent key is allowed; the commit still runs and leaves the stored values
		// unchanged.
		sP.edit().remove(PREF_DELAYED_PI).commit();
	}
	
	/**
	 * This key has only this setter and containsPi, so the value is written and tested for
	 * presence but never read back here.
	 */
	public static void setPi(Context context, String pi) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putString(PREF_PI, pi).commit();
	}
	
	public static boolean containsPi(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		return sP.contains(PREF_PI);
	}
	
	public static void setStatisticSendTime(Context context, long time) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putLong(PREF_STATISTIC_SEND_TIME, time).commit();		
	}
	
	public static long getStatisticSendTime(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// 0 means no send time has been recorded yet.
		return sP.getLong(PREF_STATISTIC_SEND_TIME, 0);
	}
	
	public static void setINITTime(Context context, long time) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putLong(PREF_INIT, time).commit();
	}
	
	public static long getINITTime(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// The default is computed in int arithmetic, 1000 * 60 * 60 * 2 = 7,200,000, and then
		// widened to long. The result fits well below Integer.MAX_VALUE.
		return sP.getLong(PREF_INIT, 1000 * 60 * 60 * 2);
	}
	
	public static void setAutomaticThemeNumber(Context context, int themeNum) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		sP.edit().putInt(PREF_AUTOMATIC_THEME_CODE, themeNum).commit();
	}
	
	public static int getAutomaticThemeNumber(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Defaults to THEME_DEFAULT like getTheme, so an unset automatic code resolves to the
		// default style.
		return sP.getInt(PREF_AUTOMATIC_THEME_CODE, ThemeUtils.THEME_DEFAULT);
	}
	
	public static void setExpandedPosition(Context context, int pos) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// Any int is accepted, including negatives, so a stored -1 reads back the same as no
		// value.
		sP.edit().putInt(PREF_LAST_EXPANDED_POSITION, pos).commit();
	}
	
	public static int getExpandedPosition(Context context) {
		SharedPreferences sP = context.getSharedPreferences(COMMON_PREFS, Context.MODE_PRIVATE);
		// -1 is returned when no position was stored, so the value must be checked before it is
		// used as an index.
		return sP.getInt(PREF_LAST_EXPANDED_POSITION, -1);
	}

}
