/*
 * Forwards app lifecycle and device events to the Facebook SDK's AppEventsLogger, and echoes a
 * short tag for each event to the Android log under TAG. activateApp and deactivateApp cast their
 * Context to MainActivity, so any other kind of context makes them throw ClassCastException.
 */
package com.renrinix.minikitneo2.android.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;

public class FacebookUtils {

	private static String TAG = FacebookUtils.class.getSimpleName();
	
	public static void activateApp(Context context) {
		AppEventsLogger.activateApp((MainActivity) context);
		sendLog("activateApp");
	}
	
	public static void deactivateApp(Context context) {
		AppEventsLogger.deactivateApp((MainActivity) context);
		sendLog("deactivateApp");
	}
	
	public static void sendMinikitConnected(MainActivity mMainActivity) {
		AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(mMainActivity);
		appEventsLogger.logEvent(mMainActivity.getResources().getString(R.string.facebook_event_connected));
		sendLog(mMainActivity.getResources().getString(R.string.facebook_event_connected));
	}
	
	/**
	 * Logs an event named "version" whose bundle maps the firmware-updated resource string to
	 * newVersion. The log line carries only that resource string, not the version itself.
	 */
	public static void sendMinikitVersion(MainActivity mMainActivity, String newVersion) {
		AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(mMainActivity);
		
		Bundle bundle = new Bundle();
		bundle.putString(mMainActivity.getResources().getString(R.string.facebook_event_firmware_updated), newVersion);
		appEventsLogger.logEvent("version", bundle);
		
		sendLog(mMainActivity.getResources().getString(R.string.facebook_event_firmware_updated));
	}
	
	private static void sendLog(String funcName){
		Log.i(TAG, funcName);
	}
	
}
