/*
 * Wraps the auto-reply settings stored through PrefUtils: the master switch, reply-to-calls,
 * reply-to-SMS, the reply text and the last number. It also keeps an in-memory, case-insensitive
 * set of numbers already answered. The three switches are kept consistent. Turning the master on
 * while both channels are off enables both, turning it off disables both, and turning off the last
 * enabled channel turns the master off.
 */
package com.renrinix.minikitneo2.android.entries;

import android.content.Context;
import android.util.Log;

import com.renrinix.minikitneo2.android.utils.PrefUtils;

import java.util.Set;
import java.util.TreeSet;

public class AutoReplyEntity {

	private Context mContext;

	private Set<String> mBlackList;

	public AutoReplyEntity(Context context) {
		mContext = context;
		mBlackList = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	}

	public void setLastNumber(String number) {
		PrefUtils.setLastNumber(mContext, number);
		Log.i("SMS", "set last number - " + number);
	}

	public String getLastNumber() {
		Log.i("SMS", "get last number");
		return PrefUtils.getLastNumber(mContext);
	}

	public void setActive(boolean state) {
		Log.i("SMS", "setActive = " + state);
		// The master state is stored before the channel setters run, so their getActive() check
		// already sees false and the mutual calls stop after one level.
		PrefUtils.setReplyState(mContext, state);
		if(state) {
			if ((getReplyCalls() == false)
					&& (getReplySms() == false)) {
				setReplyCalls(state);
				setReplySms(state);
			}
		}
		if (!state) {
			setReplyCalls(state);
			setReplySms(state);
		}
	}

	public void setReplyCalls(boolean state) {
		Log.i("SMS", "setReplyCalls = " + state);
		PrefUtils.setReplyCallsState(mContext, state);
		if (!state 
				&& getActive()
				&& !getReplySms()) {
			setActive(false);
		}
	}

	public void setReplySms(boolean state) {
		Log.i("SMS", "setReplySms = " + state);
		PrefUtils.setReplySmsState(mContext, state);
		if (!state 
				&& getActive()
				&& !getReplyCalls()) {
			setActive(false);
		}
	}

	public void setSmsText(String text) {
		PrefUtils.setSmsReplyText(mContext, text);
	}

	public boolean getActive() {
		return PrefUtils.getReplyState(mContext);
	}

	public boolean getReplyCalls() {
		return PrefUtils.getReplyCallsState(mContext);
	}

	public boolean getReplySms() {
		return PrefUtils.getReplySmsState(mContext);
	}

	public String getSmsText() {
		return PrefUtils.getSmsReplyText(mContext);
	}

	/**
	 * Returns true for a number seen since the last resetFilter; otherwise it records the number
	 * and returns false, so each number passes once until the set is cleared.
	 */
	public boolean isContains(String number) {
		boolean result = mBlackList.contains(number);
		if (!result) mBlackList.add(number);

		return result;
	}

	public void resetFilter() {
		mBlackList.clear();
	}

}
