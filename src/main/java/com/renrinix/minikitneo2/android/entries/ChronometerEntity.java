/*
 * Holds a countdown timer's state: an initial duration, the time remaining, a warning threshold,
 * start and end timestamps, and active, alert and auto-stop flags. Callers seed last_time with
 * setLastTime, then feed timestamps to decrementRemainTime, which subtracts the elapsed difference
 * and reports expiry. Deactivating or changing the initial duration resets the remaining time and
 * clears the alert-done flag. The auto-stop flag is persisted through PrefUtils and re-read on
 * each query; the other fields live only in memory and can be copied into a Parcel.
 */
package com.renrinix.minikitneo2.android.entries;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renrinix.minikitneo2.android.utils.PrefUtils;

public class ChronometerEntity {

	private final Context mContext;

	private boolean isActive;
	private boolean isAlertNeeded,isAlertDone;
	private boolean isStopNeeded;

	private long current_left_time, current_init_time;
	private long current_remain_time;
	private long last_time;
	/**
	 * 36 * 100000 is 3,600,000, which is one hour in the same milliseconds unit as the 10-minute
	 * TIME_LEFT.
	 */
	private final long TIME_INIT = 36 * 100000;
	private final long TIME_LEFT = 6 * 100000;	// 10 min

	private long current_start_time, current_end_time; 

	public ChronometerEntity(Context context) {
		isActive = false;
		isAlertNeeded = true;
		isAlertDone = false;
		isStopNeeded = true;
		mContext = context;
		current_init_time = TIME_INIT;
		current_remain_time = TIME_INIT;
		current_left_time = TIME_LEFT;
		isStopNeeded = PrefUtils.getIsParkingAutoStopNeeded(mContext);
	}

	public boolean isActive() 				{return isActive;}
	public boolean isAlertNeeded() 			{return isAlertNeeded;}
	public boolean isAlertDone() 			{return isAlertDone;}
	public boolean isStopNeeded(Context context) 			{
		// Re-reads the stored preference on every call, so the field only mirrors the last value
		// read or set.
		isStopNeeded = PrefUtils.getIsParkingAutoStopNeeded(context);
		return isStopNeeded;
	}
	public long getInitTime() 				{return current_init_time;}
	public long getLeftTime() 				{return current_left_time;}
	public long getRemainTime() 			{return current_remain_time;}
	public long getLastTime() 				{return last_time;}
	public long getStartTime()				{return current_start_time;}
	public long getEndTime()				{return current_end_time;}

	public void setActive(boolean active) 	{
		isActive = active;
		if(!isActive) {
			current_remain_time = current_init_time;
			isAlertDone = false;
		}
	}
	public void setAlertNeeded(boolean alertNeeded) {isAlertNeeded = alertNeeded;}
	public void setAlertDone(boolean AlertDone) {isAlertDone = AlertDone;}
	public void setStopNeeded(Context context, boolean stopNeeded) {
		isStopNeeded = stopNeeded;
		PrefUtils.setIsParkingAutoStopNeeded(context, stopNeeded);
	}

	public void setInitTime(long init_time) {
		current_init_time = init_time;
		current_remain_time = init_time;
		isAlertDone = false;
	}

	public void setLeftTime(long left_time) {
		current_left_time = left_time;
		isAlertDone = false;
	}

	public void setRemainTime(long remain_time) {
		Log.i("BTdebug", "setRemainTime");
		current_remain_time = remain_time;
	}

	public boolean decrementRemainTime(long time) {
		// Subtracts the time since the previous call, not the raw timestamp. With remaining
		// 3,600,000, last_time 1,000 and time 61,000, remaining becomes 3,540,000 and false is
		// returned. If last_time was never set it is 0, so the whole timestamp is subtracted.
		current_remain_time = current_remain_time - (time - last_time);
		last_time = time;

		return (current_remain_time <= 0);
	}

	public void setLastTime(long mLast_time) {
		last_time = mLast_time;
	}

	public void setStartTime(long start_time) {
		current_start_time = start_time;
		// The end is derived from the current initial duration, so setInitTime must run first for
		// a new duration to show up in the end time.
		setEndTime(current_start_time + current_init_time);
	}

	public void setEndTime(long end_time) {
		current_end_time = end_time;
	}

	public long getDefaultTime(){
		return TIME_INIT;
	}

	//---------------Parcelable---------------------//
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Writes the four flags as one array, then the initial, remaining, warning, start and end
		// times. last_time is not carried, so a copy starts with it at zero.
		boolean[] booleanFields = {isActive, isAlertNeeded, isAlertDone, isStopNeeded};
		dest.writeBooleanArray(booleanFields);
		dest.writeLong(current_init_time);
		dest.writeLong(current_remain_time);
		dest.writeLong(current_left_time);
		dest.writeLong(current_start_time);
		dest.writeLong(current_end_time);
	}

	public final Parcelable.Creator<ChronometerEntity> CREATOR = new Parcelable.Creator<ChronometerEntity>() {
		public ChronometerEntity createFromParcel(Parcel source) {
			// The copy is built with this object's context. Its constructor reads the stored
			// auto-stop preference, and the parcel's flag then overwrites that value.
			ChronometerEntity mChronometerEntity = new ChronometerEntity(mContext);
			boolean[] booleanFields = new boolean[4];
			source.readBooleanArray(booleanFields);
			mChronometerEntity.isActive = booleanFields[0];
			mChronometerEntity.isAlertNeeded = booleanFields[1];
			mChronometerEntity.isAlertDone = booleanFields[2];
			mChronometerEntity.isStopNeeded = booleanFields[3];
			mChronometerEntity.current_init_time = source.readLong();
			mChronometerEntity.current_remain_time = source.readLong();
			mChronometerEntity.current_left_time = source.readLong();
			mChronometerEntity.current_start_time = source.readLong();
			mChronometerEntity.current_end_time = source.readLong();
			return mChronometerEntity;
		}
		public ChronometerEntity[] newArray(int size) {
			return null;
		}
	};
}
