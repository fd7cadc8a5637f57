/*
 * Holds the state of a driving-time reminder. This covers a countdown whose length comes from the
 * init time stored in PrefUtils, a warning threshold, start and end timestamps, and a reference
 * LocationEntity that new positions are measured against. The distance and interval constants are
 * exposed through getters, so the caller decides when the car has moved far enough or stood still.
 * makeRestart and makePause either rearm the countdown and keep going, or deactivate the reminder
 * when auto-start is off. setActive(false) also clears the pause and alert-done flags.
 */
package com.renrinix.minikitneo2.android.entries;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.renrinix.minikitneo2.android.utils.PrefUtils;

public class DrivingTimeReminderEntity {

	Context context;

	/**
	 * 850,000 ms is 14 min 10 s. The reset paths set current_track_time to the initial duration
	 * minus this interval, e.g. 7,200,000 − 850,000 = 6,350,000 for two hours.
	 */
	private final long DRIVING_TIME_REMINDER_TIME_INTEVAL = 85 * 10000;
	private final int DRIVING_TIME_REMINDER_DISTANCE_THRESHOLD = 2500;						// 2500 meters
	private final long DRIVING_TIME_REMINDER_PAUSE_TIME_INTEVAL = 6 * 10000;			// 1 minute
	private final int DRIVING_TIME_REMINDER_PAUSE_DISTANCE_THRESHOLD = 150;				//  150 meters

	public long getLocationTimeInterval() {return DRIVING_TIME_REMINDER_TIME_INTEVAL;}
	public long getLocationTimePauseInterval()  {return DRIVING_TIME_REMINDER_PAUSE_TIME_INTEVAL;}
	public int getDistanceThreshold() {return DRIVING_TIME_REMINDER_DISTANCE_THRESHOLD;}
	public int getDistancePauseThreshold()  {return DRIVING_TIME_REMINDER_PAUSE_DISTANCE_THRESHOLD;}

	private LocationEntity mLocationEntity;

	private boolean isActive;
	private boolean isAutoStartNeeded;
	private boolean isPause;

	private final long TIME_LEFT = 6 * 100000;	// 10 min
	private long TIME_INIT;

	private long current_left_time, current_init_time, current_track_time;
	private long current_remain_time;
	private long last_time;

	private boolean isAlertNeeded;
	private boolean isAlertDone;

	private long current_start_time, current_end_time; 

	public DrivingTimeReminderEntity(Context context) {
		mLocationEntity = new LocationEntity();
		isActive = false;
		isAutoStartNeeded = true;
		isPause = false;
		TIME_INIT = 72 * 100000; // 2 hours 
		isAlertNeeded = true;
		isAlertDone = false;
		// The stored init time seeds the initial duration, remaining time and track time, so a
		// value saved through setInitTime carries over to a new instance.
		TIME_INIT = PrefUtils.getINITTime(context);
		current_init_time = PrefUtils.getINITTime(context);
		current_remain_time = PrefUtils.getINITTime(context);
		current_track_time = PrefUtils.getINITTime(context);
		current_left_time = TIME_LEFT;
		isAutoStartNeeded = PrefUtils.getIsDrivingAutoStartNeeded(context);
	}

	public LocationEntity getLocationEntity() {return mLocationEntity;}
	public boolean isActive() {return isActive;}
	public boolean isPause() {return isPause;}
	/**
	 * Refreshes the cached flag from preferences. makeRestart and makePause read the cached field,
	 * so they see the last value read or set.
	 */
	public boolean isDrivingAutoStartNeeded(Context context) {
		isAutoStartNeeded = PrefUtils.getIsDrivingAutoStartNeeded(context);
		return isAutoStartNeeded;
	}
	/**
	 * Reads the persisted value, not current_init_time, so it returns whatever setInitTime last
	 * stored.
	 */
	public long getInitTime(Context context) {
		return PrefUtils.getINITTime(context);
	}
	public long getRemainTime() 			{return current_remain_time;}
	public long getLastTime() 				{return last_time;}
	public long getStartTime()				{return current_start_time;}
	public long getEndTime()				{return current_end_time;}

	public void setLocationEntity(LocationEntity locationEntity) {mLocationEntity = locationEntity;}

	public boolean isAlertNeeded() 			{return isAlertNeeded;}
	public boolean isAlertDone() 			{return isAlertDone;}

	public void setAlertNeeded(boolean alertNeeded) {isAlertNeeded = alertNeeded;}
	public void setAlertDone(boolean AlertDone) {
		isAlertDone = AlertDone;
	}

	public boolean makeRestart() {
		// With auto-start on, the countdown is rearmed for another full run and alerts are
		// re-enabled. Otherwise the reminder is switched off and returning false tells the caller
		// to stop.
		if (isAutoStartNeeded) {
			setAlertNeeded(true);
			setAlertDone(false);
			current_remain_time = current_init_time;
			current_track_time = current_init_time - DRIVING_TIME_REMINDER_TIME_INTEVAL;
			return true;
		} else {
			Log.i("DTDebug", "makeRestart.setActive(false)");
			setActive(false);
			return false;
		}
	}

	public boolean makePause() {
		Log.i("DTDebug", "makePause");
		if (isAutoStartNeeded) {
			current_remain_time = current_init_time;
			current_track_time = current_init_time - DRIVING_TIME_REMINDER_TIME_INTEVAL;
			isPause = true;
			return true;
		} else {
			Log.i("DTDebug", "makePause.setActive(false)");
			setActive(false);
			return false;
		}
	}

	public void resetPause() {
		isPause = false;
	}

	public void setActive(boolean active) 	{
		Log.i("DTDebug", "setActive=" + active);
		isActive = active;
		current_track_time = current_init_time - DRIVING_TIME_REMINDER_TIME_INTEVAL;
		if (!isActive) {
			Log.i("DTDebug", "reset!");
			resetPause();
			current_remain_time = current_init_time;
			isAlertDone = false;
		}
	}

	public void setDrivingAutoStartNeeded(boolean autoStartNeeded, Context context) {
		isAutoStartNeeded = autoStartNeeded;
		PrefUtils.setIsDrivingAutoStartNeeded(context, autoStartNeeded);
	}

	public void setLeftTime(long left_time) {
		isAlertDone = false;
		current_left_time = left_time;
	}

	public long getLeftTime() {
		return current_left_time;
	}

	public void setInitTime(Context context, long init_time) {
		// The duration is persisted first, so later instances and getInitTime see it; then the
		// in-memory counters are reset to it.
		PrefUtils.setINITTime(context, init_time);
		Log.i("BTdebug", "setInitTime");
		current_init_time = init_time;
		current_remain_time = init_time;
		current_track_time = current_init_time - DRIVING_TIME_REMINDER_TIME_INTEVAL;
		isAlertDone = false;
	}

	public void setRemainTime(long remain_time) {
		current_remain_time = remain_time;
	}

	public boolean isAlertAlreadyNeedToDo() {
		// True once the remaining time drops below the warning threshold. With the 600,000 ms
		// default, 500,000 remaining gives true and 600,000 gives false.
		if (current_remain_time < current_left_time) 
			return true;
		return false;
	}

	public void setLastTime(long mLast_time) {
		last_time = mLast_time;
	}

	public float calculateDistance(LocationEntity tempLocationEntity) {
		float[] results = new float[3];
		// results[0] receives the distance in meters from the stored reference location to the
		// given one. The larger array leaves room for the bearings the method may also fill.
		Location.distanceBetween(mLocationEntity.getLatitude(), mLocationEntity.getLongtitude(), 
				tempLocationEntity.getLatitude(), tempLocationEntity.getLongtitude(), results);
		return results[0];
	}

	public void setStartTime(long start_time) {
		Log.i("BTdebug", "setStartTime");
		current_start_time = start_time;
		setEndTime(current_start_time + current_init_time);
	}

	public void setEndTime(long end_time) {
		current_end_time = end_time;
	}

	private long getDefaultTime(Context context){
		return PrefUtils.getINITTime(context);
	}
}
