/*
 * Runs a foreground Android service that keeps the connection to the kit through a Connector,
 * passes the connector's events on to UI handlers, and drives a parking countdown and a
 * driving-time reminder on background threads. It also sends automatic SMS replies to incoming
 * texts and rejected calls, and feeds fused location updates into the connector. The Connector
 * posts messages to mHandler on the main looper. handleMessage updates the timers when the
 * Bluetooth state changes, and every message is re-sent to each Handler in mCallBackList.
 * Broadcast receivers registered in onCreate turn system and app intents into connector calls or
 * timer changes, and onDestroy undoes them. onCreate has to run before onStartCommand, because
 * onStartCommand uses both googleApiClient and mConnector.
 */
package com.renrinix.minikitneo2.android.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.bluetooth.Connector;
import com.renrinix.minikitneo2.android.entries.AutoReplyEntity;
import com.renrinix.minikitneo2.android.entries.ChronometerEntity;
import com.renrinix.minikitneo2.android.entries.DrivingTimeReminderEntity;
import com.renrinix.minikitneo2.android.entries.LocationEntity;
import com.renrinix.minikitneo2.android.entries.ParamsEntity;
import com.renrinix.minikitneo2.android.entries.SettingEntity;
import com.renrinix.minikitneo2.android.entries.StatisticEntity;
import com.renrinix.minikitneo2.android.entries.TrackerEntity;
import com.renrinix.minikitneo2.android.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activities bind to this service through MiniKitNeoBinder and call its public methods directly.
 * Most of those methods forward to mConnector. Implementing the two GoogleApiClient interfaces
 * lets the service receive the location client's connect, suspend and failure callbacks itself.
 */
public class MinikitNeoService extends Service implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static boolean DEBUG_MODE = true;
	/**
	 * Set by setActivityPaused and cleared by setActivityResumed. While it is true, a timer dialog
	 * request raised on a Bluetooth state change is held back in isShowTimerChangeDialogAfter
	 * instead of being sent at once.
	 */
	public boolean isActivityPaused = false;

	/**
	 * A pending timer dialog request. It is set in the MSG_BT_STATE_CHANGED branch only while the
	 * activity is paused, and setActivityResumed consumes it and clears it.
	 */
	protected boolean isShowTimerChangeDialogAfter;

	/**
	 * The same code travels both ways: the connector posts it to mHandler, and mHandler re-sends
	 * it to every client with no obj attached.
	 */
	public static final int MSG_BT_STATE_CHANGED = 1;

	// PARKING TIMER

	public static final int MSG_CHRONOMETER_UPDATE_ENTITY = 11;
	/**
	 * These codes go to client handlers. MSG_CHRONOMETER_UPDATE_TIME carries the remaining time as
	 * its obj, and MSG_CHRONOMETER_ON_UI asks clients to redraw from the entity state.
	 */
	public static final int MSG_CHRONOMETER_UPDATE_TIME = 12;
	public static final int MSG_CHRONOMETER_FINISHED = 13;
	public static final int MSG_CHRONOMETER_ON_UI = 14;
	public static final int MSG_CHRONOMETER_DIALOG_STATE_CHANGED = 15;
	/**
	 * Extra key read from ACTION_CHRONOMETER and ACTION_DRIVING_TIME_REMINDER broadcasts. Its
	 * string value picks which COMMAND_ branch runs in mMinikitNeoReceiver.
	 */
	public static final String MINIKIT_EXTRA_COMMAND = "command";
	/**
	 * Holds the auto-reply switches, the custom SMS text and the last caller's number. The
	 * phone-state listener writes the number, and the call-rejected branch reads it.
	 */
	private AutoReplyEntity mAutoReplyEntity;

	/**
	 * Payload keys. The boolean one carries on/off values for ACTIVE, ALERT and AUTORECONNECT, and
	 * the long one carries the time for TIME_LEFT and TIME_INIT. A missing extra reads as false or
	 * 0.
	 */
	public static final String MINIKIT_EXTRA_VALUE_BOOLEAN = "mynos_bool";
	public static final String MINIKIT_EXTRA_VALUE_LONG = "mynos_long";

	/**
	 * Command values for ACTION_CHRONOMETER. They are compared with equals, so they must match
	 * exactly.
	 */
	public static final String COMMAND_CHRONOMETER_ACTIVE = "chronometer.active";
	public static final String COMMAND_CHRONOMETER_TIME_LEFT = "chronometer.time_left";
	public static final String COMMAND_CHRONOMETER_AUTOMATIC_STOP = "chronometer.stop";
	public static final String COMMAND_CHRONOMETER_TIME_INIT = "chronometer.time_init";
	public static final String COMMAND_CHRONOMETER_ALERT = "chronometer.alert";

	/**
	 * The three action strings are registered together in onCreate. The first two route timer
	 * commands, and the third stops the service.
	 */
	public static final String ACTION_CHRONOMETER = "com.elinext.android.parrot.mynos.chronometer";
	public static final String ACTION_DRIVING_TIME_REMINDER = "com.elinext.android.parrot.mynos.driving_reminder";
	public static final String ACTION_APPLICATION_CLOSED = "com.elinext.android.parrot.mynos.app_closed";

	/**
	 * Command values for ACTION_DRIVING_TIME_REMINDER. AUTORECONNECT stores the auto-start flag
	 * that the Bluetooth state branch of mHandler reads.
	 */
	public static final String COMMAND_DRIVING_TIME_REMINDER_ACTIVE = "driving_reminder.active";
	public static final String COMMAND_DRIVING_TIME_REMINDER_TIME_LEFT = "driving_reminder.time_left";
	public static final String COMMAND_DRIVING_TIME_REMINDER_AUTORECONNECT = "driving_reminder.stop";
	public static final String COMMAND_DRIVING_TIME_REMINDER_TIME_INIT = "driving_reminder.time_init";
	public static final String COMMAND_DRIVING_TIME_REMINDER_ALERT = "driving_reminder.alert";

	/**
	 * Shared between the main thread (the receivers and mHandler) and ChronometerThread, with no
	 * lock in this class.
	 */
	private ChronometerEntity mParkingTimerEntity;
	private DrivingTimeReminderEntity mDrivingTimeReminderEntity;
	/**
	 * A copy-on-write list lets the worker threads loop over the clients while the UI registers or
	 * unregisters handlers, without a ConcurrentModificationException. Each loop sees a snapshot
	 * of the list.
	 */
	private List<Handler> mCallBackList = new CopyOnWriteArrayList<Handler>();
	/**
	 * Only the most recently started thread of each kind is kept. The exit and interrupt helpers
	 * act on that reference alone.
	 */
	private ChronometerThread mChronometerThread;
	private DrivingTimeReminderThread mDrivingTimeReminderThread;
	private Connector mConnector;
	private boolean isConnected = false;
	/**
	 * Set to true when the connector reports ST_CONNECTING. A later ST_NOT_CONNECTED stops the
	 * driving reminder only when this flag is set.
	 */
	boolean connectedDirectlyToKit = false;

	/**
	 * Every registered handler receives every relayed message. The list allows duplicates, so
	 * registering the same handler twice makes it receive each message twice.
	 */
	public void registerCallBack(Handler mHandler) {
		mCallBackList.add(mHandler);
	}

	/**
	 * Removes one occurrence of the handler. The handler still gets messages already queued to it.
	 */
	public void unRegisterCallBack(Handler mHandler) {
		mCallBackList.remove(mHandler);
	}

	/**
	 * Shuts down the connector before asking the system to stop the service. onDestroy then runs
	 * the rest of the cleanup, including closeConnection.
	 */
	public void quit() {
		mConnector.quit();
		stopSelf();
	}

	public void setActivityPaused() {
		isActivityPaused = true;
	}

	/**
	 * Shows the held-back dialog only if one was deferred during the pause. Both flags are then
	 * cleared, so the deferred dialog is shown at most once per resume.
	 */
	public void setActivityResumed() {
		if (isShowTimerChangeDialogAfter && isActivityPaused) {
			sendShowDialogMessage();
		}
		isShowTimerChangeDialogAfter = false;
		isActivityPaused = false;
	}

	public boolean isActivityPaused() {
		return isActivityPaused;
	}

	public ChronometerEntity getChronometerState() {
		return mParkingTimerEntity;
	}

	/**
	 * Returns the connector's cached location as it is. No location fix is requested here.
	 */
	public LocationEntity getLastKnowLocation() {
		return mConnector.getLastKnownLocation();
	}

	/**
	 * These update methods return nothing. Any answer comes back only through what the connector
	 * later reports.
	 */
	public void updateHFPOptions() {
		mConnector.getHFPOptions();
	}

	public void setHFPState(boolean newState) {
		mConnector.setHFPState(newState);
	}

	public void setMainPhone(boolean newState) {
		mConnector.setMainPhone(newState);
	}

	/**
	 * Reads the connector state twice, once for the log and once for the return value.
	 */
	public NeoServiceState getServiceState() {
		Log.w("connectDebug", "MinikitNeoService.getServiceState_state = "+mConnector.getState());
		return mConnector.getState();
	}

	public ParamsEntity getParamsEntity() {
		return mConnector.getParamsEntity();
	}

	public void updateSoftwareLanguage() {
		mConnector.getSoftwareLanguage();
	}

	public void updatePi() {
		mConnector.getPi();
	}

	public void updateSoftwareVersion() {
		mConnector.getSoftwareVersion();
	}
	
	public DrivingTimeReminderEntity getDrivingTimeReminderState() {
		return mDrivingTimeReminderEntity;
	}

	public void playTurnOn() {
		mConnector.playTurnOn();
	}

	public void recordTurnOn() {
		mConnector.recordTurnOn();
	}

	public void resetTurnOn() {
		mConnector.resetTurnOn();
	}

	public void playTurnOff() {
		mConnector.playTurnOff();
	}

	public void recordTurnOff() {
		mConnector.recordTurnOff();
	}

	public void resetTurnOff() {
		mConnector.resetTurnOff();
	}

	public boolean getVoiceRecognitionMode() {
		return mConnector.getVoiceRecognitionMode();
	}

	public void changeVoiceRecognitionMode(boolean new_state) {
		mConnector.changeVoiceRecognitionMode(new_state);
	}

	public void setIncallMagicwords(boolean newState) {
		mConnector.setIncallMagicwords(newState);
	}

	public void setOutcallMagicwords(boolean newState) {
		mConnector.setOutcallMagicwords(newState);
	}

	public void refreshDataFromKit() {
		mConnector.refreshDataFromKit();
	}

	public StatisticEntity getStatisticEntity() {
		return mConnector.getStatisticEntity();
	}

	public void checkIsBusy() {
		mConnector.checkIsBusy();
	}

	public TrackerEntity getTrackers() {
		return mConnector.getTrackers();
	}

	public void resetTrackers() {
		mConnector.resetTrackers();
	}

	public void getBatteryLevel() {
		mConnector.getBatteryLevel();
	}

	public SettingEntity getSettingEntity() {
		return mConnector.getSettingEntity();
	}

	// HFP section
	// MESSAGES
	public static final int MSG_HFP_STATE = 30;
	public static final int MSG_HFP_MAIN_PHONE_STATE = 31;
	public static final int MSG_HFP_MAIN_PHONE = 32;
	public static final int MSG_HFP_SECONDARY_PHONE = 33;
	public static final int MSG_HFP_NOTIF_RECEIVED = 34;

	// Minikit Neo 2 music section
	public static final int MSG_PARAMETERS_CHANGED = 20;

	public static final int MSG_SETTINGS_UPDATED = 111;
	
	// DRIVING TIME REMINDER
	public static final int MSG_DRIVING_TIME_REMINDER_FINISHED = 43;
	public static final int MSG_DRIVING_TIME_REMINDER_ON_UI = 44;
	public static final int MSG_DRIVING_TIME_REMINDER_UPDATE_ENTITY = 41;
	public static final int MSG_DRIVING_TIME_REMINDER_UPDATE_TIME = 42;
	
	public static final int MSG_FIRMWARE_VERSION_CHANGED = 51;
	public static final int MSG_SOUND_CUSTOMIZATION_RECORD_FINISHED = 60;
	public static final int MSG_SOUND_CUSTOMIZATION_RECORD_STARTED = 61;
	public static final int MSG_VOICE_RECOGNITION_STATE = 70;
	public static final int MSG_MAGICWORDS_INCALL_STATE = 80;
	public static final int MSG_MAGICWORDS_OUTCALL_STATE = 81;
	public static final int MSG_NB_CALL_DURATION = 90;
	public static final int MSG_NB_CALL_PERCENT = 91;
	public static final int MSG_WB_CALL_DURATION = 92;
	public static final int MSG_WB_CALL_PERCENT = 93;
	public static final int MSG_NOISE_LEVEL = 94;
	public static final int MSG_NOISE_LEVEL_MAX = 95;
	public static final int MSG_NOISE_REDUCTION = 96;
	public static final int MSG_NOISE_REDUCTION_MAX = 97;
	public static final int MSG_GET_TRACKERS = 100;
	public static final int MSG_STATISTIC_COLLECTED = 101;
	public static final int MSG_GET_BATTERY_LEVEL = 110;
	public static final int MSG_FAKE_WB_CALL_DURATION = 120;
	public static final int MSG_FAKE_WB_CALL_PERCENT = 121;
	public static final int MSG_PI = 130;

	public static final int MSG_IOS_CONNECTED = 200;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, the
	 * main thread. So handleMessage always runs on the UI thread, even when the connector posts
	 * from elsewhere.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Nearly every case simply re-sends the same what and obj to each client. Only
			// MSG_BT_STATE_CHANGED first updates the parking timer and driving reminder.
			switch (msg.what) {			
			case MSG_BT_STATE_CHANGED:
				Log.i("BTdebug",
						"mConnector.getState()=" + mConnector.getState());
				// isConnected only ever becomes true here.
				if (mConnector.getState() == NeoServiceState.ST_CONNECTED) {
					isConnected = true;
				}
				// Records that the kit itself started the connection. The disconnect branch below
				// depends on this flag.
				if (mConnector.getState() == NeoServiceState.ST_CONNECTING) {
					setConnectedDirectlyToKit(true);
				}

				// PARKING TIMER START

				if (mConnector.getState() == NeoServiceState.ST_CONNECTED
						&& mDrivingTimeReminderEntity
								.isDrivingAutoStartNeeded(getApplicationContext())
						&& mParkingTimerEntity.isActive()
						&& !mParkingTimerEntity.isStopNeeded(getApplicationContext())) {
					// Dialog rule. If the activity is visible and no dialog is pending, the dialog
					// is sent now. If the activity is paused and nothing is pending, the request
					// is deferred. If a request is already pending, nothing more happens. Example:
					// paused=true, pending=false sets the flag, and setActivityResumed shows the
					// dialog later.
					if (!isActivityPaused() && !isShowTimerChangeDialogAfter) {
						sendShowDialogMessage();
					} else {
						if (isActivityPaused() && !isShowTimerChangeDialogAfter) {
							isShowTimerChangeDialogAfter = true;
						}
					}
					Log.i("BTdebug", "1");
				}
				

				
				// DRIVING TIME REMINDER
				// DTR START

				if (mConnector.getState() == NeoServiceState.ST_CONNECTED
						&& mDrivingTimeReminderEntity.isActive()) {
					// On connect with the reminder already running, the old thread is stopped and
					// a fresh one is started, so only one thread counts down.
					exitDrivingTimeReninder();
					mDrivingTimeReminderEntity.setLastTime(System
							.currentTimeMillis());
					mDrivingTimeReminderThread = new DrivingTimeReminderThread();
					mDrivingTimeReminderThread.start();
					for (Handler currentHandler : mCallBackList) {
						currentHandler
								.sendMessage(currentHandler.obtainMessage(MSG_BT_STATE_CHANGED));
					}
					Log.i("BTdebug", "2");
				}
				// This block runs whenever auto-start is off, even if the reminder is inactive. In
				// that case the new thread finds the entity inactive, sends
				// MSG_DRIVING_TIME_REMINDER_ON_UI and ends. When the reminder is active, the
				// previous block also ran; the exit call here stops the thread it started, so a
				// single thread remains.
				if (mConnector.getState() == NeoServiceState.ST_CONNECTED
						&& !mDrivingTimeReminderEntity
								.isDrivingAutoStartNeeded(getApplicationContext())) {
					exitDrivingTimeReninder();
					mDrivingTimeReminderEntity.setLastTime(System
							.currentTimeMillis() - 1);
					// A start time of 0 means the reminder was never started. Only then is the
					// current time recorded, so a countdown in progress keeps its original start.
					if (mDrivingTimeReminderEntity.getStartTime() == 0) {
						mDrivingTimeReminderEntity.setStartTime(System
								.currentTimeMillis());
					}
					mDrivingTimeReminderThread = new DrivingTimeReminderThread();
					mDrivingTimeReminderThread.start();
					for (Handler currentHandler : mCallBackList) {
						currentHandler
								.sendMessage(currentHandler.obtainMessage(MSG_BT_STATE_CHANGED));
					}
					Log.i("BTdebug", "3");
				} else if (mConnector.getState() == NeoServiceState.ST_CONNECTED
						&& mDrivingTimeReminderEntity.isDrivingAutoStartNeeded(getApplicationContext())) {
					exitDrivingTimeReninder();
					mDrivingTimeReminderEntity.setActive(true);
					mDrivingTimeReminderEntity.setLocationEntity(mConnector
							.getCurrentLocation());
					mDrivingTimeReminderEntity.setStartTime(System
							.currentTimeMillis());
					mDrivingTimeReminderEntity.setLastTime(System
							.currentTimeMillis() - 1);
					mDrivingTimeReminderEntity.makeRestart();
					mDrivingTimeReminderThread = new DrivingTimeReminderThread();
					mDrivingTimeReminderThread.start();
					for (Handler currentHandler : mCallBackList) {
						currentHandler
								.sendMessage(currentHandler.obtainMessage(MSG_BT_STATE_CHANGED));
					}

					for (Handler currentHandler : mCallBackList) {
						currentHandler
								.sendMessage(currentHandler.obtainMessage(MSG_DRIVING_TIME_REMINDER_ON_UI));
					}
					Log.i("BTdebug", "4");
				}
				// Bluetooth being off always ends the reminder. A plain ST_NOT_CONNECTED ends it
				// only after a direct kit connection while the reminder was active. The flag is
				// cleared first, so a repeated ST_NOT_CONNECTED does not run this block again.
				if (mConnector.getState() == NeoServiceState.ST_BT_OFF
						|| ((mConnector.getState() == NeoServiceState.ST_NOT_CONNECTED)
								&& getConnectedDirectlyToKit() && mDrivingTimeReminderEntity
									.isActive())) {
					setConnectedDirectlyToKit(false);

					exitDrivingTimeReninder();
					mDrivingTimeReminderEntity.setActive(false);
					interruptDrivingTimeReninder();
					for (Handler currentHandler : mCallBackList) {
						currentHandler
								.sendMessage(currentHandler.obtainMessage(MSG_BT_STATE_CHANGED));
					}
					for (Handler currentHandler : mCallBackList) {
						currentHandler
								.sendMessage(currentHandler.obtainMessage(MSG_DRIVING_TIME_REMINDER_ON_UI));
					}
					Log.i("BTdebug",
							"5.state=" + mConnector.getState());
				}
				// Auto-stop of the parking timer on connect. The thread is stopped and the entity
				// is marked inactive. The interrupt that follows does nothing to a thread that has
				// already exited.
				if (mConnector.getState() == NeoServiceState.ST_CONNECTED
						&& mParkingTimerEntity.isActive()
						&& PrefUtils
								.getIsParkingAutoStopNeeded(getApplicationContext())) {
					exitChronometer();
					mParkingTimerEntity.setStartTime(System.currentTimeMillis());
					mParkingTimerEntity.setActive(false);
					interruptChronometer();
					Log.i("BTdebug", "6");
				}
				// Every MSG_BT_STATE_CHANGED event ends with these two broadcasts. Together with
				// the branches above, a client can receive MSG_BT_STATE_CHANGED several times for
				// one event; for example, the auto-start branch plus these gives two.
				for (Handler currentHandler : mCallBackList) {
					currentHandler
							.sendMessage(currentHandler.obtainMessage(MSG_CHRONOMETER_ON_UI));
				}
				for (Handler currentHandler : mCallBackList) {
					currentHandler
							.sendMessage(currentHandler.obtainMessage(MSG_BT_STATE_CHANGED));
				}
				break;
			// The finished payload in msg.obj is passed on unchanged. Each relay case below works
			// the same way: same what, same obj, one message per client handler.
			case MSG_CHRONOMETER_FINISHED:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_CHRONOMETER_FINISHED, msg.obj));
				}
				break;
			case MSG_IOS_CONNECTED:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_IOS_CONNECTED, msg.obj));
				}
				break;

				// MINIKIT NEO 2 music section
			case MSG_PARAMETERS_CHANGED:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler
							.obtainMessage(MSG_PARAMETERS_CHANGED));
				}
				break;

				// HFP section
			case MSG_HFP_STATE:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_HFP_STATE, msg.obj));
				}
				break;
			// Unlike most relays, this one sends no obj, so clients must read the notification
			// data elsewhere.
			case MSG_HFP_NOTIF_RECEIVED:
				for (Handler currentHandler : mCallBackList) {
					currentHandler
							.sendMessage(currentHandler
									.obtainMessage(MSG_HFP_NOTIF_RECEIVED));
				}
				break;
			case MSG_HFP_MAIN_PHONE_STATE:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_HFP_MAIN_PHONE_STATE, msg.obj));
				}
				break;
			case MSG_HFP_MAIN_PHONE:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_HFP_MAIN_PHONE, msg.obj));
				}
				break;
			case MSG_HFP_SECONDARY_PHONE:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_HFP_SECONDARY_PHONE, msg.obj));
				}
				break;

				// DRIVING TIME REMINDER
			case MSG_DRIVING_TIME_REMINDER_FINISHED:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_DRIVING_TIME_REMINDER_FINISHED, msg.obj));
				}
				break;

			case MSG_FIRMWARE_VERSION_CHANGED:
				for (Handler currentHandler : mCallBackList) {
					currentHandler
							.sendMessage(currentHandler
									.obtainMessage(MSG_FIRMWARE_VERSION_CHANGED));
				}
				break;
			case MSG_SOUND_CUSTOMIZATION_RECORD_FINISHED:
				for (Handler currentHandler : mCallBackList) {
					currentHandler
							.sendMessage(currentHandler
									.obtainMessage(MSG_SOUND_CUSTOMIZATION_RECORD_FINISHED));
				}
				break;
			case MSG_SOUND_CUSTOMIZATION_RECORD_STARTED:
				for (Handler currentHandler : mCallBackList) {
					currentHandler
							.sendMessage(currentHandler
									.obtainMessage(MSG_SOUND_CUSTOMIZATION_RECORD_STARTED));
				}
				break;
			case MSG_VOICE_RECOGNITION_STATE:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_VOICE_RECOGNITION_STATE, msg.obj));
				}
				break;
			case MSG_MAGICWORDS_INCALL_STATE:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_MAGICWORDS_INCALL_STATE, msg.obj));
				}
				break;
			case MSG_MAGICWORDS_OUTCALL_STATE:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_MAGICWORDS_OUTCALL_STATE, msg.obj));
				}
				break;
			case MSG_NB_CALL_DURATION:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_NB_CALL_DURATION, msg.obj));
				}
				break;
			case MSG_NB_CALL_PERCENT:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_NB_CALL_PERCENT, msg.obj));
				}
				break;
			case MSG_WB_CALL_DURATION:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_WB_CALL_DURATION, msg.obj));
				}
				break;
			case MSG_WB_CALL_PERCENT:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_WB_CALL_PERCENT, msg.obj));
				}
				break;
			case MSG_NOISE_LEVEL:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_NOISE_LEVEL, msg.obj));
				}
				break;
			case MSG_NOISE_LEVEL_MAX:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_NOISE_LEVEL_MAX, msg.obj));
				}
				break;
			case MSG_NOISE_REDUCTION:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_NOISE_REDUCTION, msg.obj));
				}
				break;
			case MSG_NOISE_REDUCTION_MAX:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_NOISE_REDUCTION_MAX, msg.obj));
				}
				break;
			case MSG_GET_TRACKERS:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_GET_TRACKERS, msg.obj));
				}
				break;
			case MSG_STATISTIC_COLLECTED:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_STATISTIC_COLLECTED, msg.obj));
				}
				break;
			case MSG_GET_BATTERY_LEVEL:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_GET_BATTERY_LEVEL, msg.obj));
				}
				break;
			case MSG_SETTINGS_UPDATED:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_SETTINGS_UPDATED, msg.obj));
				}
				break;
			case MSG_FAKE_WB_CALL_DURATION:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_FAKE_WB_CALL_DURATION, msg.obj));
				}
				break;
			case MSG_FAKE_WB_CALL_PERCENT:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_FAKE_WB_CALL_PERCENT, msg.obj));
				}
				break;
			case MSG_PI:
				for (Handler currentHandler : mCallBackList) {
					currentHandler.sendMessage(currentHandler.obtainMessage(
							MSG_PI, msg.obj));
				}
				break;
			// Unlisted codes, such as MSG_CHRONOMETER_UPDATE_ENTITY, go to the base Handler, whose
			// handleMessage does nothing.
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Sends each client the dialog message and then a state refresh, in that order, so the dialog
	 * is queued before the redraw.
	 */
	private void sendShowDialogMessage() {
		for (Handler currentHandler : mCallBackList) {
			currentHandler
					.sendMessage(currentHandler
							.obtainMessage(MSG_CHRONOMETER_DIALOG_STATE_CHANGED));
			currentHandler
			.sendMessage(currentHandler.obtainMessage(MSG_BT_STATE_CHANGED));
		}
	}

	private void setConnectedDirectlyToKit(boolean connectedDirectlyToKit) {

		Log.i("BTdebug", "connectedDirectlyToKit = " + connectedDirectlyToKit);
		this.connectedDirectlyToKit = connectedDirectlyToKit;

	}

	private boolean getConnectedDirectlyToKit() {

		Log.i("BTdebug", "connectedDirectlyToKit = " + connectedDirectlyToKit);
		return connectedDirectlyToKit;

	}

	/**
	 * One binder instance is returned to every client. It hands out a direct object reference, so
	 * it works only for callers in this process.
	 */
	private final IBinder mBinder = new MiniKitNeoBinder();

	public class MiniKitNeoBinder extends Binder {

		/**
		 * Gives bound clients the running service instance, so they call its methods directly
		 * instead of sending messages.
		 */
		public MinikitNeoService getService() {
			return MinikitNeoService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Returning false means onRebind is not used when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

	/**
	 * The foreground notification is posted first. The entities are built before any receiver that
	 * uses them. The Connector gets mHandler, so its events enter the switch above. Receivers run
	 * on the main thread, so none of them can fire before onCreate returns and the later fields
	 * are set.
	 */
	@Override
	public void onCreate() {
		startServiceForeground();

		mAutoReplyEntity = new AutoReplyEntity(this);

		mParkingTimerEntity = new ChronometerEntity(getApplicationContext());

		mDrivingTimeReminderEntity = new DrivingTimeReminderEntity(
				getApplicationContext());

		IntentFilter chronometerFilter = new IntentFilter();
		chronometerFilter
				.addAction(MinikitNeoService.ACTION_APPLICATION_CLOSED);
		chronometerFilter
				.addAction("com.elinext.android.parrot.mynos.app_force_close");
		chronometerFilter.addAction(MinikitNeoService.ACTION_CHRONOMETER);
		chronometerFilter
				.addAction(MinikitNeoService.ACTION_DRIVING_TIME_REMINDER);
		// This receiver also listens for the force-close action that the notification's close
		// button broadcasts.
		registerReceiver(mMinikitNeoReceiver, chronometerFilter);

		mConnector = new Connector(mHandler, getApplicationContext());
		IntentFilter bluetoothDeviceFilter = new IntentFilter();
		bluetoothDeviceFilter
				.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		bluetoothDeviceFilter
				.addAction(ACTION_DEVICE_STATE_CHANGED_NEW_API);
		bluetoothDeviceFilter
				.addAction(ACTION_DEVICE_STATE_CHANGED_OLD_API);
		registerReceiver(mBluetoothStateReceiver, bluetoothDeviceFilter);

		// register receiver for BT_A2DP state events
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(mA2dpStateReceiver, filter);

		IntentFilter telephonyFilter = new IntentFilter();
		telephonyFilter.addAction(ACTION_CALL_REJECTED);
		// mTelefonyReceiver is registered twice with separate filters. SMS_RECEIVED is accepted
		// only from senders holding BROADCAST_SMS. The single unregisterReceiver call in onDestroy
		// removes both registrations.
		registerReceiver(mTelefonyReceiver, telephonyFilter);

		IntentFilter smsFilter = new IntentFilter();
		smsFilter.addAction(ACTION_SMS_RECEIVED);
		registerReceiver(mTelefonyReceiver, smsFilter,
				"android.permission.BROADCAST_SMS", null);

		IntentFilter autosmsfilter = new IntentFilter();
		autosmsfilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		registerReceiver(mAutoSmsSend, autosmsfilter);


		// The client is only built here. It connects in onStartCommand, and the result comes back
		// to onConnected or onConnectionFailed.
		googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		
		
	}

	/**
	 * Location updates are removed before closeConnection, because the listener being removed
	 * comes from the connector's location manager. Both timer threads are told to exit before the
	 * receivers go, and the last phone-state listener is detached so it stops writing to
	 * mAutoReplyEntity.
	 */
	@Override
	public void onDestroy() {
		if (mConnector != null) {
			onDestroyLocationServise();
			mConnector.closeConnection();
		}
		stopForeground(true);
		exitChronometer();
		exitDrivingTimeReninder();
		unregisterReceiver(mMinikitNeoReceiver);
		unregisterReceiver(mA2dpStateReceiver);
		unregisterReceiver(mBluetoothStateReceiver);
		unregisterReceiver(mTelefonyReceiver);
		unregisterReceiver(mAutoSmsSend);
		if (mPhoneStateListener != null) {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(
					mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

	}
	private final String TAG = "MinikitNeoService: ";
	
	public static final String ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE";

	/**
	 * The two close actions stop the service; the force-close one also shuts down the connector
	 * through quit. Every other action must carry extras with a non-null command string, because
	 * both are dereferenced before any branch runs.
	 */
	private BroadcastReceiver mMinikitNeoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_APPLICATION_CLOSED)) {
				// close application, MainActivity was destroy
				stopForeground(true);
				stopSelf();
			} else if (action.equals("com.elinext.android.parrot.mynos.app_force_close")) {
				// close requested from the service notification
				stopForeground(true);
				quit();
			} else {

				String command = intent.getExtras().getString(
						MINIKIT_EXTRA_COMMAND);

				if (action.equals(ACTION_CHRONOMETER)) {

					// Deactivating does not stop the thread outright. The interrupt wakes it, it
					// sees the entity inactive, sends ON_UI and ends. Activating resets the start
					// time and replaces any running thread with a new one.
					if (command.equals(COMMAND_CHRONOMETER_ACTIVE)) {
						boolean isActive = intent.getBooleanExtra(
								MINIKIT_EXTRA_VALUE_BOOLEAN, false);
						mParkingTimerEntity
								.setLastTime(System.currentTimeMillis() - 1);
						mParkingTimerEntity.setActive(isActive);
						if (isActive) {
							mParkingTimerEntity.setStartTime(System
									.currentTimeMillis());
							exitChronometer();
							mChronometerThread = new ChronometerThread();
							mChronometerThread.start();
						} else {
							interruptChronometer();
						}
					} else if (command.equals(COMMAND_CHRONOMETER_ALERT)) {
						mParkingTimerEntity
								.setAlertNeeded(intent.getBooleanExtra(
										MINIKIT_EXTRA_VALUE_BOOLEAN, false));

					} else if (command
							.equals(COMMAND_CHRONOMETER_TIME_LEFT)) {
						// Sets the alert threshold and then interrupts the thread. If the thread
						// is sleeping, it wakes early and checks the new threshold at once. If the
						// interrupt arrives while it is not sleeping, the loop condition ends the
						// thread.
						mParkingTimerEntity.setLeftTime(intent.getLongExtra(
								MINIKIT_EXTRA_VALUE_LONG, 0));
						interruptChronometer();
					} else if (command.equals(COMMAND_CHRONOMETER_AUTOMATIC_STOP)) {
						// The value stored comes from the saved preference, not from any extra in
						// this intent.
						mParkingTimerEntity
								.setStopNeeded(
										getApplicationContext(),
										PrefUtils
												.getIsParkingAutoStopNeeded(getApplicationContext()));

					} else if (command
							.equals(COMMAND_CHRONOMETER_TIME_INIT)) {
						// A new initial time is applied and the thread is interrupted, so the
						// display updates without waiting up to a full minute.
						mParkingTimerEntity.setInitTime(intent.getLongExtra(
								MINIKIT_EXTRA_VALUE_LONG, 0));
						mParkingTimerEntity
								.setLastTime(System.currentTimeMillis() - 1);
						interruptChronometer();
					}

					// Every chronometer command, including ones that match no branch, ends with a
					// redraw request to each client.
					for (Handler currentHandler : mCallBackList) {
						currentHandler
								.sendMessage(currentHandler
										.obtainMessage(MSG_CHRONOMETER_ON_UI));
					}

				} else if (action
						.equals(ACTION_DRIVING_TIME_REMINDER)) {

					// Turning it on saves the current location as the reference for the thread's
					// pause check. Turning it off restores the remaining time to the configured
					// initial time before interrupting the thread. Any thread already running is
					// not stopped when turning it on.
					if (command.equals(COMMAND_DRIVING_TIME_REMINDER_ACTIVE)) {
						boolean isActive = intent.getBooleanExtra(
								MINIKIT_EXTRA_VALUE_BOOLEAN, false);
						mDrivingTimeReminderEntity
								.setLastTime(System.currentTimeMillis() - 1);
						if (isActive) {
							Log.i("BTdebug", "onReceive.setActive=true");
							mDrivingTimeReminderEntity.setLocationEntity(mConnector.getCurrentLocation());
							mDrivingTimeReminderEntity.setStartTime(System.currentTimeMillis());
							mDrivingTimeReminderEntity.setActive(isActive);
							 mDrivingTimeReminderThread = new
							 DrivingTimeReminderThread();
							 mDrivingTimeReminderThread.start();
						} else {
							Log.i("BTdebug", "onReceive.setActive=false");
							mDrivingTimeReminderEntity.setRemainTime(mDrivingTimeReminderEntity.getInitTime(getApplicationContext()));
							mDrivingTimeReminderEntity.setActive(isActive);
							interruptDrivingTimeReninder();
						}

						// Combined with the common send below, the ACTIVE command delivers
						// MSG_DRIVING_TIME_REMINDER_ON_UI twice to each client.
						for (Handler currentHandler : mCallBackList) {
							currentHandler
									.sendMessage(currentHandler
											.obtainMessage(MSG_DRIVING_TIME_REMINDER_ON_UI));
						}

					} else if (command.equals(COMMAND_DRIVING_TIME_REMINDER_ALERT)) {
						mDrivingTimeReminderEntity
								.setAlertNeeded(intent.getBooleanExtra(
										MINIKIT_EXTRA_VALUE_BOOLEAN, false));
					} else if (command.equals(COMMAND_DRIVING_TIME_REMINDER_TIME_LEFT)) {
						mDrivingTimeReminderEntity.setLeftTime(intent.getLongExtra(
								MINIKIT_EXTRA_VALUE_LONG, 0));
						interruptDrivingTimeReninder();
					} else if (command.equals(COMMAND_DRIVING_TIME_REMINDER_AUTORECONNECT)) {

						// Only stores the flag. It takes effect at the next MSG_BT_STATE_CHANGED
						// with ST_CONNECTED.
						mDrivingTimeReminderEntity.setDrivingAutoStartNeeded(intent.getBooleanExtra
								(MINIKIT_EXTRA_VALUE_BOOLEAN, false), getApplicationContext());

					} else if (command.equals(COMMAND_DRIVING_TIME_REMINDER_TIME_INIT)) {
						// The new initial time is saved through the context, then the thread is
						// interrupted so the change shows at once.
						mDrivingTimeReminderEntity.setInitTime(
								getApplicationContext(),
								intent.getLongExtra(
										MINIKIT_EXTRA_VALUE_LONG, 0));
						mDrivingTimeReminderEntity
								.setLastTime(System.currentTimeMillis() - 1);
						interruptDrivingTimeReninder();
					}

					for (Handler currentHandler : mCallBackList) {
						currentHandler
								.sendMessage(currentHandler
										.obtainMessage(MSG_DRIVING_TIME_REMINDER_ON_UI));
					}

				}
			}
		}
	};
	
	/**
	 * Reacts to A2DP connection changes. STATE_DISCONNECTED is 0, so an intent without the state
	 * extra is handled as a disconnect. Connecting and disconnecting states fall to default and
	 * are ignored.
	 */
	private BroadcastReceiver mA2dpStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED))
			{
				int state = intent.getIntExtra(
						BluetoothProfile.EXTRA_STATE, 0);
				Log.i(TAG, "BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGE "+state);
	
				switch (state) {
				case BluetoothProfile.STATE_DISCONNECTED:
					// The running lookup is cancelled before disconnecting, so it cannot reconnect
					// during the teardown.
					mConnector.cancelLookup();
					mConnector
							.disconnect(false);
					break;
	
				case BluetoothProfile.STATE_CONNECTED:
					// Resets the connector state and starts a new lookup each time A2DP connects.
					startLookup();
					break;
	
				default:
					break;
				
				}
			}
	
		}
	};

	/**
	 * Both the old and the new headset action and extra names are kept, so either form of the
	 * broadcast is read with its matching extra key.
	 */
	private final String EXTRA_DEVICE_STATE_OLD_API = "android.bluetooth.headset.extra.STATE";
	private final String EXTRA_DEVICE_STATE_NEW_API = "android.bluetooth.profile.extra.STATE";
	private final String ACTION_DEVICE_STATE_CHANGED_OLD_API = "android.bluetooth.headset.action.STATE_CHANGED";
	private final String ACTION_DEVICE_STATE_CHANGED_NEW_API = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";
	/**
	 * Adapter on/off changes are handed straight to the connector and return early, because those
	 * intents carry no device. Headset changes forward the device on connect or disconnect. Other
	 * states are ignored, and a missing state extra reads as 0, meaning disconnected.
	 */
	private BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				mConnector.checkBluetoothState();
				return;
			}

			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int new_state;
			if (action
					.equals(ACTION_DEVICE_STATE_CHANGED_NEW_API)) {
				new_state = intent.getExtras().getInt(EXTRA_DEVICE_STATE_NEW_API);
			} else if (action.equals(ACTION_DEVICE_STATE_CHANGED_OLD_API)) {
				new_state = intent.getExtras().getInt(EXTRA_DEVICE_STATE_OLD_API);
			} else {
				return;
			}
			switch (new_state) {
			case BluetoothProfile.STATE_CONNECTED:
				mConnector.connect(device);
				return;
			case BluetoothProfile.STATE_DISCONNECTED:
				mConnector.disconnect(device);
				return;
			default:
				break;
			}

		}
	};
	private final String CALL_TAG = "call_tag";
	   public static final String ACTION_CALL_REJECTED = " com.renrinix.minikitneo2.android.CALL_REJECTED";
	private final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	
	/**
	 * Two independent checks. Each sends SMS only while auto-reply is active, its matching option
	 * is enabled, and the kit is connected. Any exception is caught and logged, so a bad PDU or a
	 * send failure never reaches the system.
	 */
	private BroadcastReceiver mTelefonyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_SMS_RECEIVED)	&& mAutoReplyEntity.getActive()
					&& mAutoReplyEntity.getReplySms()
					&& mConnector.getState() == NeoServiceState.ST_CONNECTED) {
				try {
					Bundle bundle = intent.getExtras(); // ---get the
														// SMS
														// message passed
														// in---
					SmsMessage[] msgs = null;
					if (bundle == null) {
						return;
					}
					if (bundle != null) {
						// ---retrieve the SMS message received---
						Object[] pdus = (Object[]) bundle.get("pdus");
						// One reply is sent per PDU. A long text delivered in three PDUs therefore
						// produces three replies to the same sender.
						msgs = new SmsMessage[pdus.length];
						for (int i = 0; i < msgs.length; i++) {
							msgs[i] = SmsMessage
									.createFromPdu((byte[]) pdus[i]);
							sendMessage(msgs[i].getOriginatingAddress());
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Replies to the number stored by the phone-state listener when a call is rejected. If
			// no call was seen since the service started, that number may be null.
			if (action.equals(ACTION_CALL_REJECTED) && mAutoReplyEntity.getActive()
					&& mAutoReplyEntity.getReplyCalls()
					&& mConnector.getState() == NeoServiceState.ST_CONNECTED) {
				Log.i(CALL_TAG, "ACTION_CALL_REJECTED, start");
				Log.i(CALL_TAG, "try to sent sms");
				try {
					final String SENT = "SMS_SENT";
					final String DELIVERED = "SMS_DELIVERED";
					final int MAX_SMS_MESSAGE_LENGTH = 160;
					String phone = mAutoReplyEntity.getLastNumber();
					Log.i(CALL_TAG, "SMS, phone=" + phone);
					PendingIntent piSent = PendingIntent.getBroadcast(context,
							0, new Intent(SENT), 0);
					PendingIntent piDelivered = PendingIntent.getBroadcast(
							context, 0, new Intent(DELIVERED), 0);

					SmsManager smsManager = SmsManager.getDefault();
					String message = "";
					// TextUtils.isEmpty treats both null and empty as empty. A missing custom text
					// leaves message as "", and the next check replaces it with the resource
					// template.
					if (!TextUtils.isEmpty(mAutoReplyEntity.getSmsText())) {
						message = mAutoReplyEntity.getSmsText();
					}
					if (message == null || message.equals("")) {
						message = getString(R.string.sms_template);
					}
					Log.i(CALL_TAG, "message=" + message);
					int length = message.length();
					// Over 160 characters, the text is split by divideMessage and sent as
					// multipart without sent or delivered intents. Example: 200 characters gives
					// two parts. A message of 160 characters or fewer goes out as one SMS with
					// both intents.
					if (length > MAX_SMS_MESSAGE_LENGTH) {
						Log.i(CALL_TAG, "SMS, length>max");
						ArrayList<String> messagelist = smsManager
								.divideMessage(message);
						smsManager.sendMultipartTextMessage(phone, null,
								messagelist, null, null);
					} else {
						Log.i(CALL_TAG, "SMS, length<max");
						smsManager.sendTextMessage(phone, null, message,
								piSent, piDelivered);
					}
					Log.i(CALL_TAG, "SMS, DONE SENDING");
				} catch (Exception e) {
					Log.i(CALL_TAG, "SMS, EXCEPTION!");
					e.printStackTrace();
				}

			}

		}

		// Sends the reply used by the incoming-SMS branch. It starts from the template and uses
		// the custom text only when that text is non-empty.
		private void sendMessage(String number) {
			@SuppressWarnings("deprecation")
			PendingIntent mPendingIntent = PendingIntent.getActivity(
					MinikitNeoService.this, 0, new Intent(
							MinikitNeoService.this, MinikitNeoService.class), 0);
			SmsManager sms = SmsManager.getDefault();
			String smsText = getString(R.string.sms_template);
			if (!TextUtils.isEmpty(mAutoReplyEntity.getSmsText())) {
				smsText = mAutoReplyEntity.getSmsText();
			}
			sms.sendTextMessage(number, null, smsText, mPendingIntent, null);
		}
	};
	
	/**
	 * The listener from the latest phone-state broadcast. Each new broadcast replaces it, and
	 * onDestroy detaches it.
	 */
	private PhoneStateListener mPhoneStateListener;

	/**
	 * On each phone-state broadcast, the previous listener is detached and a new one is attached
	 * that captures this intent. Its callback reads incoming_number from the captured intent's
	 * extras, not from its own parameter. It shows a toast while ringing and stores the number on
	 * every call-state callback, including a null one.
	 */
	private BroadcastReceiver mAutoSmsSend = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(TELEPHONY_SERVICE);
			// The listener for this broadcast replaces the one for the broadcast before.
			if (mPhoneStateListener != null) {
				telephony.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
			mPhoneStateListener = new CustomPhoneStateListener() {
						@Override
						public void onCallStateChanged(int state,
								String incomingNumber) {
							super.onCallStateChanged(state, incomingNumber);
							Bundle bundle = intent.getExtras();
							if (state == TelephonyManager.CALL_STATE_RINGING) {
								Toast toast = Toast.makeText(
										getApplicationContext(),
										bundle.getString("incoming_number"),
										Toast.LENGTH_LONG);
								toast.show();
							}
							mAutoReplyEntity.setLastNumber(bundle
									.getString("incoming_number"));
						}
					};
			telephony.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	};

	/**
	 * exit sets a flag that ends the loop for good. interrupt alone may only cut short the current
	 * sleep. Both do nothing when no thread was ever started.
	 */
	private void exitChronometer() {
		if (mChronometerThread != null) {
			mChronometerThread.exit();
		}
	}

	private void interruptChronometer() {
		if (mChronometerThread != null) {
			mChronometerThread.interrupt();
		}
	}

	/**
	 * Request code 2 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
	 * notification. Notifying again with NOTIFICATION_ID_CHRONOMETER replaces the previous alert
	 * instead of stacking a new one.
	 */
	private void showNotificationAboutChronometer() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 2,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(
						getResources().getString(
								R.string.chronometer_of_parking))
				.setDefaults(Notification.DEFAULT_LIGHTS
						| Notification.DEFAULT_VIBRATE)
				.setSound(
						Uri.parse("android.resource://" + getPackageName()
								+ "/raw/big_ben"))
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_notification_small)
				.setContentIntent(contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID_CHRONOMETER, builder.build());
	}

	/**
	 * Same pattern as the chronometer pair, applied to the driving reminder thread.
	 */
	private void exitDrivingTimeReninder() {
		if (mDrivingTimeReminderThread != null) {
			mDrivingTimeReminderThread.exit();
		}
	}

	private void interruptDrivingTimeReninder() {

		if (mDrivingTimeReminderThread != null) {
			mDrivingTimeReminderThread.interrupt();

		}
	}

	/**
	 * Uses request code and id 3, different from the parking alert's 2, so both alerts can be
	 * shown at the same time.
	 */
	private void showNotificationAboutDrivingTimeReminder() {

		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 3,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(
						getResources().getString(
								R.string.driving_time_reminder))
				.setDefaults(
						Notification.DEFAULT_LIGHTS
								| Notification.DEFAULT_VIBRATE)
				.setSound(
						Uri.parse("android.resource://" + getPackageName()
								+ "/raw/big_ben"))
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_notification_small)
				.setContentIntent(contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID_DRIVING_TIME_REMINDER,
				builder.build());
	}

	/**
	 * The three ids are distinct, so the timer alerts never replace the foreground notification
	 * that uses id 1.
	 */
	private final int NOTIFICATION_ID_CHRONOMETER = 2;
	private final int NOTIFICATION_ID_DRIVING_TIME_REMINDER = 3;

	private final int NOTIFICATION_ID_SERVICE = 1;

	/**
	 * Wakes once a minute to count the parking timer down from the wall clock. When
	 * decrementRemainTime returns true, the timer is deactivated and clients are told. The
	 * continue makes the next pass see the entity inactive, send ON_UI again and end.
	 */
	private class ChronometerThread extends Thread {

		private boolean isExit = false;

		public void exit() {
			isExit = true;
			interrupt();
		}

		@Override
		public void run() {
			// interrupted() clears the flag. An interrupt during sleep is swallowed by the catch
			// and the loop goes on early, but an interrupt between sleeps ends the loop here.
			while (!isExit && !interrupted()) {

				if (mParkingTimerEntity.isActive()) {
					if (mParkingTimerEntity
							.decrementRemainTime(System.currentTimeMillis())) {
						mParkingTimerEntity.setActive(false);

						for (Handler currentHandler : mCallBackList) {
							currentHandler
									.sendMessage(currentHandler
											.obtainMessage(
													MSG_CHRONOMETER_ON_UI,
													mParkingTimerEntity
															.getRemainTime()));
						}
						continue;

					} else {
						for (Handler currentHandler : mCallBackList) {
							currentHandler
									.sendMessage(currentHandler
											.obtainMessage(
													MSG_CHRONOMETER_UPDATE_TIME,
													mParkingTimerEntity
															.getRemainTime()));
						}

						// Alerts once when the remaining time drops to the threshold. Example:
						// remaining 5, threshold 10, alert needed and not yet done, so one
						// notification is shown and alertDone blocks any repeat.
						if (mParkingTimerEntity.getRemainTime() <= mParkingTimerEntity
								.getLeftTime()
								&& !mParkingTimerEntity.isAlertDone()
								&& mParkingTimerEntity.isAlertNeeded()) {
							mParkingTimerEntity.setAlertDone(true);
							showNotificationAboutChronometer();
						}

					}

					// A 60000 ms sleep. Interrupts from the receiver usually land here and only
					// shorten the wait.
					try {
						// 1 minute
						sleep(60000);
					} catch (Exception e) {

					}

				} else {
					// An inactive entity ends the thread after one final redraw request.
					for (Handler currentHandler : mCallBackList) {
						currentHandler
								.sendMessage(currentHandler
										.obtainMessage(MSG_CHRONOMETER_ON_UI));
					}
					break;
				}
			}
		}
	}

	/**
	 * Each pass checks whether the car has stayed near its start point, raises the early alert,
	 * handles expiry and a possible restart, and reports the remaining time. It then sleeps for
	 * the entity's pause interval. An inactive entity ends the thread after one ON_UI message.
	 */
	private class DrivingTimeReminderThread extends Thread {

		private boolean isExit = false;

		public void exit() {
			isExit = true;
			interrupt();
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			while (!isExit && !interrupted()) {

				if (mDrivingTimeReminderEntity.isActive()) {
					Log.i("DTDebug", "RUN method");
					Log.i("DTDebug", "mDrivingTimeReminderEntity.getRemainTime()="
							+ mDrivingTimeReminderEntity.getRemainTime());
					if (mDrivingTimeReminderEntity.isActive()) {
						Log.i("debugPause", "active=true");
						Log.i("BTdebug", "paused");

						// Pause rule: both locations must be valid, the elapsed time (initial
						// minus remaining) must exceed the location interval, and the distance
						// from the start point must be below the threshold. Example: initial 7200,
						// remaining 6000 gives an elapsed 1200, which is compared with the
						// interval. If the check passes, the reminder resets and deactivates.
						LocationEntity tempLocationEntity = mConnector
								.getCurrentLocation();
						if (mDrivingTimeReminderEntity.getLocationEntity()
								.isValid() && tempLocationEntity.isValid()) {
							Log.i("pause", "LOCATION ENTITIES ARE VALID!");
							if ((mDrivingTimeReminderEntity
									.getInitTime(getApplicationContext()) - mDrivingTimeReminderEntity
									.getRemainTime()) > mDrivingTimeReminderEntity
									.getLocationTimeInterval()
									&& mDrivingTimeReminderEntity
											.calculateDistance(tempLocationEntity) < mDrivingTimeReminderEntity
											.getDistancePauseThreshold()) {
								Log.i("pause", "LESS THAN NEEDED DISTANTION");
								mDrivingTimeReminderEntity
										.setRemainTime(mDrivingTimeReminderEntity
												.getInitTime(getApplicationContext()));
								mDrivingTimeReminderEntity.setActive(false);
								// Here the thread interrupts itself. The flag makes the sleep
								// below throw at once, and the next pass finds the entity inactive
								// and ends the loop.
								interruptDrivingTimeReninder();
								for (Handler currentHandler : mCallBackList) {
									currentHandler
											.sendMessage(currentHandler
													.obtainMessage(MSG_DRIVING_TIME_REMINDER_ON_UI));
								}
							}

						}
					}
					// The early alert fires at most once. alertDone is set only while still
					// active, so a reminder just paused above may notify again on a later pass if
					// it becomes active once more.
					if (mDrivingTimeReminderEntity.isAlertAlreadyNeedToDo()
							&& mDrivingTimeReminderEntity.isAlertNeeded()
							&& !mDrivingTimeReminderEntity.isAlertDone()) {
						showNotificationAboutDrivingTimeReminder();
						if (mDrivingTimeReminderEntity.isActive()) {
							mDrivingTimeReminderEntity.setAlertDone(true);
						}

					}
					Log.i("DTDebug", "BEFORE"
							+ "mDrivingTimeReminderEntity.getRemainTime()="
							+ mDrivingTimeReminderEntity.getRemainTime());
					// At expiry the final alert is shown if still due, and the entity is
					// deactivated. When isParied is true and makeRestart returns false, clients
					// get ON_UI and the thread stops at once. Otherwise the next pass decides,
					// from whether the entity is active again, to keep counting or to end.
					if (mDrivingTimeReminderEntity.getRemainTime() <= 0) {
						Log.i("DTDebug", "getRemainTime() <= 0");
						if (!mDrivingTimeReminderEntity.isAlertDone()
								&& mDrivingTimeReminderEntity.isAlertNeeded()) {

							showNotificationAboutDrivingTimeReminder();

							mDrivingTimeReminderEntity.setAlertDone(true);
						}
						mDrivingTimeReminderEntity.setActive(false);

						if (PrefUtils.isParied(getApplicationContext())) {
							if (!mDrivingTimeReminderEntity
									.makeRestart()) {
								for (Handler currentHandler : mCallBackList) {
									Log.i("BTdebug", "DT entity updated");
									currentHandler
											.sendMessage(currentHandler
													.obtainMessage(MSG_DRIVING_TIME_REMINDER_ON_UI));
								}
								break;
							}
						}

						// These two checks are exact opposites, so exactly one of them sends ON_UI
						// with the remaining time.
						if (PrefUtils.isParied(getApplicationContext())) {
							for (Handler currentHandler : mCallBackList) {
								currentHandler
										.sendMessage(currentHandler
												.obtainMessage(
														MSG_DRIVING_TIME_REMINDER_ON_UI,
														mDrivingTimeReminderEntity
																.getRemainTime()));
							}
						}

						if (!PrefUtils.isParied(getApplicationContext())) {
							for (Handler currentHandler : mCallBackList) {
								currentHandler
										.sendMessage(currentHandler
												.obtainMessage(
														MSG_DRIVING_TIME_REMINDER_ON_UI,
														mDrivingTimeReminderEntity
																.getRemainTime()));
							}
						}

					}

					// The remaining time is sent on every active pass, including the pass where it
					// reached zero.
					for (Handler currentHandler : mCallBackList) {
						currentHandler
								.sendMessage(currentHandler
										.obtainMessage(
												MSG_DRIVING_TIME_REMINDER_UPDATE_TIME,
												mDrivingTimeReminderEntity
														.getRemainTime()));
					}

					try {

						// The wait between passes comes from the entity. An interrupt cuts it
						// short and the loop continues.
						sleep(mDrivingTimeReminderEntity
								.getLocationTimePauseInterval());

					} catch (Exception e) {

					}

				} else {
					for (Handler currentHandler : mCallBackList) {
						currentHandler
								.sendMessage(currentHandler
										.obtainMessage(MSG_DRIVING_TIME_REMINDER_ON_UI));
					}
					break;
				}
			}
		}
	}

	/**
	 * Must run in onCreate so the service is in the foreground from the start. Tapping the
	 * notification brings MainActivity to the front without stacking a second copy.
	 */
	private void startServiceForeground() {

		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		startForeground(NOTIFICATION_ID_SERVICE, buildNotification(contentIntent));
	}

	/**
	 * Builds the ongoing, highest-priority service notification. Its close action broadcasts the
	 * force-close action, which mMinikitNeoReceiver handles by calling quit. It uses request code
	 * 1 so its pending intent stays separate from the content intent's 0.
	 */
	private Notification buildNotification(PendingIntent contentIntent) {
		Intent intent = new Intent();
		intent.setAction("com.elinext.android.parrot.mynos.app_force_close");

		PendingIntent onClickIntent = PendingIntent.getBroadcast(this, 1,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String title = getResources().getString(R.string.app_name);
		String text = getResources().getString(R.string.service_running);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.setContentTitle(title)
				.setContentText(text)
				.setPriority(Notification.PRIORITY_MAX)
				.setLargeIcon(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_launcher))
				.setStyle(
						new NotificationCompat.BigTextStyle().bigText(text))
				.addAction(R.drawable.ic_close_light,
						getString(R.string.close), onClickIntent)
				.setSmallIcon(R.drawable.ic_notification_small);

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(
				builder);
		style.bigText(text);
		return style.build();
	}

	/**
	 * Makes the notification ongoing by setting the flag on the built notification, not through
	 * the builder.
	 */
	private Notification buildFroyoNotification(PendingIntent contentIntent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		Notification notif = builder
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(
						getResources().getString(R.string.service_running))
				.setSmallIcon(R.drawable.ic_launcher_small)
				.setContentIntent(contentIntent).build();
		notif.flags |= Notification.FLAG_ONGOING_EVENT;
		return notif;
	}

	/**
	 * Each start command connects the location client and starts a new lookup unless the kit is
	 * already connected. The return value is the base class's default restart mode.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		googleApiClient.connect();

		if (!(mConnector.getState()).equals(NeoServiceState.ST_CONNECTED)) {
			startLookup();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The state is reset to ST_NOT_CONNECTED before the lookup, so the lookup always begins from a
	 * not-connected state.
	 */
	private void startLookup() {
		mConnector.setState(NeoServiceState.ST_NOT_CONNECTED);
		mConnector.lookup();
	}



	private GoogleApiClient googleApiClient;

	/**
	 * Runs only while the client is connected. It needs mConnector, so onDestroy calls it before
	 * closing the connection.
	 */
	private void onDestroyLocationServise() {
		if (googleApiClient != null && googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, mConnector.getLocationManagerMynos().getGsmLocationListener());
			googleApiClient.disconnect();
		}
	}

	/**
	 * The flag is set before startLocationUpdatesListener, which refuses to register updates
	 * unless it is true.
	 */
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		isLocationClientConnected = true;
		startLocationUpdatesListener();
	}

	/**
	 * A suspended or failed connection only clears the flag. Nothing here retries, so updates
	 * resume only after another onConnected.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		isLocationClientConnected = false;
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		isLocationClientConnected = false;

	}

	private boolean isLocationClientConnected = false;

	/**
	 * Preferred update interval in milliseconds (20 s). The fastest accepted rate is set
	 * separately to 2000 ms.
	 */
	private final long TIME_INTERVAL4DISTANCE = 20000;

	/**
	 * True only when Google Play services reports SUCCESS on this device.
	 */
	private boolean servicesConnected() {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	/**
	 * Needs Play services, a connected client and either location permission. The connector is
	 * first given the fused provider's last location, which can be null when no fix exists, and
	 * then the connector's listener is registered for ongoing updates.
	 */
	public void startLocationUpdatesListener() {
		if (servicesConnected() && isLocationClientConnected ) {
			LocationRequest mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			mLocationRequest.setInterval(TIME_INTERVAL4DISTANCE);
			mLocationRequest.setFastestInterval(2000);
			if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
				 mConnector.getLocationManagerMynos().setLastKnownLocation(LocationServices.FusedLocationApi.getLastLocation(googleApiClient));
				 LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, mConnector.getLocationManagerMynos().getGsmLocationListener());
			}
		}
	}
}
