/*
 * Retries deferred uploads when connectivity changes. On each broadcast it asks ApiHelper whether
 * the network is usable. If it is, it resends any registration info and any PI number that
 * PrefUtils holds as delayed, each with its own callback. The two checks are independent, so one
 * broadcast can trigger both sends.
 */
package com.renrinix.minikitneo2.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renrinix.minikitneo2.android.fragment.RegisterFragment;
import com.renrinix.minikitneo2.android.utils.ApiHelper;
import com.renrinix.minikitneo2.android.utils.PrefUtils;

public class NetworkStateReciever extends BroadcastReceiver {

	private static final String TAG = "NetworkStateReciever";

	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mContext == null) {
			mContext = context.getApplicationContext();

		}

		if (ApiHelper.checkNetworkStatus(mContext)) {

			// auto register
			if (PrefUtils.containsDelayedRegInfo(mContext)) {
				RegisterFragment.RegInfo regInfo = PrefUtils.getDelayedRegInfo(mContext);
				ApiHelper.sendRegInfo(mContext, regInfo, new ApiHelper.DelayedRegCallback(mContext));
			}

			// auto add pi
			if (PrefUtils.containsDelayedPiInfo(mContext)) {
				String pi = PrefUtils.getDelayedPiInfo(mContext);
				ApiHelper.sendPiNumber(mContext, pi, new ApiHelper.DelayedPiCallback(mContext));
			}
		}

	}

}
