/*
 * Posts registration details, a serial number and usage statistics to a remote API with Ion, each
 * request using basic authentication and an address passed through serverUrl. Replies arrive
 * asynchronously at a FutureCallback. The nested callbacks log failures, treat a "detail" field in
 * the reply as an API error and update PrefUtils. tryToSendDelayedInfo resends registration and
 * serial data stored in preferences when a network is connected, and its callbacks clear the
 * stored copy once the outcome is known.
 */
package com.renrinix.minikitneo2.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.renrinix.minikitneo2.android.entries.StatisticEntity;
import com.renrinix.minikitneo2.android.fragment.RegisterFragment;

import java.util.Calendar;
import java.util.Locale;

public class ApiHelper {

	private static final String TAG = "ApiHelper";

	/**
	 * The shipped server address that the URLs below and R.string.server_url start with. The JVM
	 * system property SERVER_PROPERTY, when set, replaces it wherever an address is used.
	 */
	public static final String SERVER = "https://api.example";
	public static final String SERVER_PROPERTY = "minikit.server";

	public static final String REGISTER_URL = "https://api.example/api/minikit/contact/";
	public static final String SERIAL_URL = "https://api.example/api/minikit/serial/";
	public static final String USER_DATA_URL = "https://api.example/api/minikit/users_data/";

	public static final String API_LOGIN = "YOUR_API_LOGIN";
	public static final String API_PWD = "YOUR_API_PASSWORD";

	/**
	 * 1000*60*60*24*7 is 604,800,000 ms, or seven days; the product is computed in int but stays
	 * below 2^31.
	 */
	public static final long STATISTIC_SEND_PERIOD = 1000 * 60 * 60 * 24 * 7;

	private ApiHelper() {
	}

	public static void tryToSendDelayedInfo(Context context) {
		Log.d(TAG, "Try to send delayed info");
		// With no connected network nothing is sent and the stored data stays for a later call.
		// Otherwise the two sends start independently and neither waits for the other.
		if (checkNetworkStatus(context)) {
			// check and send delayed reg info
			if (PrefUtils.containsDelayedRegInfo(context)) {
				RegisterFragment.RegInfo regInfo = PrefUtils.getDelayedRegInfo(context);
				sendRegInfo(context, regInfo, new DelayedRegCallback(context));
			}
			// check and send delayed pi number
			if (PrefUtils.containsDelayedPiInfo(context)) {
				String pi = PrefUtils.getDelayedPiInfo(context);
				sendPiNumber(context, pi, new DelayedPiCallback(context));
			}
		}
	}

	public static void sendRegInfo(Context context, RegisterFragment.RegInfo regInfo, FutureCallback<JsonObject> listener) {
		JsonObject json = jsonFromRegInfo(regInfo);
		sendRegInfo(context, json, listener);
	}

	/**
	 * This body is sent as JSON, while sendPiNumber and sendUserData send form fields.
	 */
	public static void sendRegInfo(Context context, JsonObject json,
								   FutureCallback<JsonObject> listener) {
		Log.d(TAG, "Sending reg info");
		Ion.with(context)
				.load(serverUrl(REGISTER_URL))
				.basicAuthentication(API_LOGIN, API_PWD)
				.setJsonObjectBody(json)
				.asJsonObject()
				.setCallback(listener);
	}

	public static JsonObject jsonFromRegInfo(RegisterFragment.RegInfo regInfo) {
		JsonObject json = new JsonObject();
		json.addProperty("email", regInfo.getEmail());
		json.addProperty("optin", regInfo.isAgreeNewsletter());
		// The device's default language code, for example "en".
		json.addProperty("lang", Locale.getDefault().getLanguage());
		return json;
	}

	public static void sendPiNumber(Context context, String pi, FutureCallback<JsonObject> listener) {
		Log.d(TAG, "sendPiNumber");
		Ion.with(context)
				.load(serverUrl(SERIAL_URL))
				.basicAuthentication(API_LOGIN, API_PWD)
				.setBodyParameter("serial", pi)
				.asJsonObject()
				.setCallback(listener);
	}

	/**
	 * Each statistic value is turned into text with String.valueOf, so 42 is sent as "42".
	 */
	public static void sendUserData(Context context, StatisticEntity statistic, FutureCallback<JsonObject> listener) {
		Log.d(TAG, "sendUserData");
		Ion.with(context)
				.load(serverUrl(USER_DATA_URL))
				.basicAuthentication(API_LOGIN, API_PWD)
				.setBodyParameter("product_id", statistic.getPi())
				.setBodyParameter("calls_wideband", String.valueOf(statistic.getWbCallsPercent()))
				.setBodyParameter("calls_narrowband", String.valueOf(statistic.getNbCallsPercent()))
				.setBodyParameter("noise_level", String.valueOf(statistic.getNoiseLevel()))
				.setBodyParameter("noise_reduction", String.valueOf(statistic.getNoiseReduction()))
				.setBodyParameter("max_noise_level", String.valueOf(statistic.getNoiseLevelMax()))
				.setBodyParameter("max_noise_reduction", String.valueOf(statistic.getNoiseReductionMax()))
				.setBodyParameter("time_wideband", String.valueOf(statistic.getWbCallsDuration()))
				.setBodyParameter("time_narrowband", String.valueOf(statistic.getNbCallsDuration()))
				.setBodyParameter("time_fake_wideband", String.valueOf(statistic.getFWBCallsDuration()))
				.setBodyParameter("calls_fake_wideband", String.valueOf(statistic.getFWBCallsPercent()))
				.asJsonObject()
				.setCallback(listener);
	}

	/**
	 * Swaps every occurrence of SERVER for the SERVER_PROPERTY system property. When the property
	 * is unset, getProperty returns SERVER itself and the URL comes back unchanged.
	 */
	public static String serverUrl(String url) {
		return url.replace(SERVER, System.getProperty(SERVER_PROPERTY, SERVER));
	}

	public static boolean checkNetworkStatus(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected; no active network
		// gives false.
		return ni != null && ni.isConnected();
	}

	/**
	 * Saves the send time in preferences only for a reply without "detail"; a transport error or
	 * an API error leaves the previous time in place.
	 */
	public static class StatisticCallback implements FutureCallback<JsonObject> {

		private Context mContext;

		public StatisticCallback(Context context) {
			// The application context is kept so the callback holds no activity that may be gone
			// when the reply arrives.
			mContext = context.getApplicationContext();
		}

		@Override
		public void onCompleted(Exception e, JsonObject result) {
			if (e != null) {
				Log.e(TAG, "Statistic send failed: " + e.toString());
			} else {
				JsonElement detail = result.get("detail");
				if (detail == null) {
					Log.i(TAG, "Statistic send: all ok");
					PrefUtils.setStatisticSendTime(mContext, Calendar.getInstance().getTimeInMillis());
				} else {
					Log.e(TAG, "Statistic send failed, api error: " + detail.toString());
				}
			}
		}
	}

	public static class DelayedRegCallback implements FutureCallback<JsonObject> {

		private Context mContext;

		public DelayedRegCallback(Context context) {
			mContext = context.getApplicationContext();
		}

		@Override
		public void onCompleted(Exception e, JsonObject result) {
			if (e != null) {
				Log.e(TAG, "Delayed registration info send failed: " + e.toString());
				// A transport failure while a network is still connected discards the stored
				// registration. With no network it is kept for the next tryToSendDelayedInfo.
				if (checkNetworkStatus(mContext)) {
					PrefUtils.removeDelayedRegInfo(mContext);
				}
			} else {
				JsonElement detail = result.get("detail");
				if (detail == null) {
					Log.i(TAG, "Delayed registration info send: all ok");
					// The stored registration is read again to save its email, the launch counter
					// is set to -1, and only then is the stored copy removed.
					RegisterFragment.RegInfo regInfo = PrefUtils.getDelayedRegInfo(mContext);
					PrefUtils.setRegisterEmail(mContext, regInfo.getEmail());
					PrefUtils.setAppLaunchCounter(mContext, -1);
					PrefUtils.removeDelayedRegInfo(mContext);
				} else {
					Log.e(TAG, "Delayed registration info send failed, api error: " + detail.toString());
					// An API error also discards the stored registration, so it is not sent again.
					PrefUtils.removeDelayedRegInfo(mContext);
				}
			}
		}
	}

	public static class DelayedPiCallback implements FutureCallback<JsonObject> {

		private Context mContext;

		public DelayedPiCallback(Context context) {
			mContext = context.getApplicationContext();
		}

		@Override
		public void onCompleted(Exception e, JsonObject result) {
			if (e != null) {
				Log.e(TAG, "Delayed pi info send failed: " + e.toString());
				// Same rule as DelayedRegCallback: with a network the stored serial is dropped,
				// and without one it is kept for a retry.
				if (checkNetworkStatus(mContext)) {
					PrefUtils.removeDelayedPiInfo(mContext);
				}
			} else {
				JsonElement detail = result.get("detail");
				if (detail == null) {
					Log.i(TAG, "Delayed pi info send: all ok");
					String pi = PrefUtils.getDelayedPiInfo(mContext);
					// The accepted serial becomes the saved pi value before its delayed copy is
					// removed.
					PrefUtils.setPi(mContext, pi);
					PrefUtils.removeDelayedPiInfo(mContext);
				} else {
					Log.e(TAG, "Delayed pi info send failed, api error: " + detail.toString());
					PrefUtils.removeDelayedPiInfo(mContext);
				}
			}
		}
	}
}
