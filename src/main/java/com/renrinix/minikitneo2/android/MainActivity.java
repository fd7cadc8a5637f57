/*
 * Hosts every screen of the app as fragments swapped into one content frame, and connects those
 * screens to the background MinikitNeoService. onCreate starts and binds the service, registers
 * the close, locale and connectivity receivers, and picks the first screen from a static
 * first-launch flag and a launch counter kept in preferences. While the activity is bound, a
 * Handler registered with the service receives its messages. The handler turns some of them into
 * dialogs, analytics uploads or statistics sends, stores every payload in a shared SparseArray
 * keyed by message code, and passes that array to each registered OnStateChangedListener. onPause
 * unbinds and onResume binds again, and the service reference is only filled in by the connection
 * callback, so most pass-through methods check it for null before use.
 */
package com.renrinix.minikitneo2.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.renrinix.minikitneo2.android.broadcast.NetworkStateReciever;
import com.renrinix.minikitneo2.android.entries.LocationEntity;
import com.renrinix.minikitneo2.android.entries.StatisticEntity;
import com.renrinix.minikitneo2.android.entries.TrackerEntity;
import com.renrinix.minikitneo2.android.fragment.HelpFragment;
import com.renrinix.minikitneo2.android.fragment.LegalNoticeFragment;
import com.renrinix.minikitneo2.android.fragment.MainFragment;
import com.renrinix.minikitneo2.android.fragment.MapFragment;
import com.renrinix.minikitneo2.android.fragment.NoteFragment;
import com.renrinix.minikitneo2.android.fragment.RegisterFragment;
import com.renrinix.minikitneo2.android.fragment.SMSAutoReplyFragment;
import com.renrinix.minikitneo2.android.fragment.SplashFragment;
import com.renrinix.minikitneo2.android.fragment.TimePickerFragment;
import com.renrinix.minikitneo2.android.fragment.TourFragment;
import com.renrinix.minikitneo2.android.service.MinikitNeoService;
import com.renrinix.minikitneo2.android.service.NeoServiceState;
import com.renrinix.minikitneo2.android.utils.ApiHelper;
import com.renrinix.minikitneo2.android.utils.DialogUtils;
import com.renrinix.minikitneo2.android.utils.FacebookUtils;
import com.renrinix.minikitneo2.android.utils.PrefUtils;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Screens reach the service through the public pass-through methods and listen for its updates
 * through the two listener interfaces declared below.
 */
public class MainActivity extends FragmentActivity {

	public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * This action is added to the close receiver's filter next to the app-closed action.
     */
    public static final String ACTION_APPLICATION_FORCE_CLOSE = "com.elinext.android.parrot.mynos.app_force_close";
    /**
     * These selectors are passed to sendCommand to choose which broadcast action the command
     * intent carries.
     */
    private static final int SEND_COMMAND_PARKING = 0;
    private static final int SEND_COMMAND_DRIVING = 1;
    /**
     * Listeners are called in registration order, on the handler's thread, each time a service
     * message arrives and whenever the connection state actually changes.
     */
    private List<OnStateChangedListener> listenerList = new ArrayList<OnStateChangedListener>();
    /**
     * These listeners are notified after every completed binding, which happens once from onCreate
     * and again after each pause and resume.
     */
    private List<OnServiceBoundListener> bindListeners = new ArrayList<OnServiceBoundListener>();
    /**
     * Holds the latest msg.obj for each msg.what the handler has seen, and may hold null values.
     * getStateMap returns this same instance, so listeners see the accumulated state rather than a
     * single message.
     */
    private SparseArray<Object> stateMap = new SparseArray<Object>();
    
    
    private BroadcastReceiver mCloseReciever;
    
    
    /**
     * True from onServiceConnected until onPause unbinds or the service disconnects. onPause only
     * unbinds when this flag is set.
     */
    protected boolean mBound = false;
    private MinikitNeoService mService;
    private Handler mHandler;
    /**
     * isConnected is the last connection state pushed to listeners and is used to drop repeated
     * reports. isPaused records that onPause really unbound, so that onResume binds again.
     * connectionState becomes true once a binding finds the service connected.
     */
    private boolean isConnected, isPaused = false, connectionState;
    /**
     * Static, so the flag is shared by every instance in the process. It is set through
     * setFirstLaunch and consumed once by onCreate.
     */
    private static boolean isFirstLaunch = false;
    /**
     * Read from preferences in onCreate. A negative value skips both the periodic register screen
     * and the counting.
     */
    private int launchCounter;
    boolean isAlertShowing = false;

    /**
     * The MainFragment most recently created by startMainFragment. updateAllAboutTimers calls
     * through it, so it is null until that method has run in this instance.
     */
    MainFragment mainFragment;

    public static boolean isFirstLaunch() {
        return isFirstLaunch;
    }

    public static void setFirstLaunch(boolean isFirstLaunch) {
        MainActivity.isFirstLaunch = isFirstLaunch;
    }
    
    /**
     * Self-reference set at the start of onCreate. The dialog callbacks and the alert-flag helpers
     * use it as their Context.
     */
    public MainActivity mMainActivity = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView, so that the layout
        // inflates with the chosen theme.
        launchCounter = PrefUtils.getAppLaunchCounter(this);
        mMainActivity = this;
        int themeId = ThemeUtils.getTheme(this);
        if (themeId == ThemeUtils.THEME_AUTOMATIC) {
            // In automatic mode, the stored automatic theme number is applied first, so that
            // getThemeResId can resolve the matching resource.
            ThemeUtils.setRealAutomaticTheme(PrefUtils.getAutomaticThemeNumber(this));
        }
        setTheme(ThemeUtils.getThemeResId(this, themeId));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initHandler();
        // Starting the service before binding keeps it running after onPause unbinds. A service
        // that is only bound is destroyed once its last client unbinds.
        startService(new Intent(this, MinikitNeoService.class));
        bindMinikitService();

        // Each receiver registered in onCreate is unregistered in onDestroy, and the two lists
        // must stay in step.
        initCloseReciever();
        
        // Register for broadcasts when language is changed  
       registerReceiver(languageReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED)); 
       
       
       //Register for broadcasts when network status was changed
       IntentFilter connFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
       registerReceiver(mNetworkStateReciever, connFilter);
       
       // try to send user data
       ApiHelper.tryToSendDelayedInfo(getApplicationContext());
        
        // Picks the first screen. On a first launch that is not a theme restart, the splash is
        // shown and the counter is left unchanged. Otherwise: a counter of 0 is stored as 1 and
        // the register screen is shown; 7 is stored as 8 and the main screen is shown; 10 is
        // stored as 11 and the register screen is shown again; a negative value shows the main
        // screen without touching the stored counter.
        if ((!ThemeUtils.getIsThemeRestarting(this)) && MainActivity.isFirstLaunch()) {
            if (isFirstLaunch()) {
                setFirstLaunch(false);
                startSplashFragment();
            }
        } else if (launchCounter >= 0
                && launchCounter % 10 == 0) {
            PrefUtils.setAppLaunchCounter(this, ++launchCounter);
            startRegisterFragment();


        } else if (launchCounter >= 0) {
            PrefUtils.setAppLaunchCounter(this, ++launchCounter);
            startMainFragment();

        } else {
            startMainFragment();
        }
    }

    @Override
    protected void onDestroy() {
    	
		// Unregisters the receivers registered in onCreate. The parking-alert flag lives in
		// preferences, so it is cleared here, letting a later instance show the alert again.
		super.onDestroy();
		
		unregisterReceiver(mCloseReciever);
		 unregisterReceiver(languageReceiver);
		unregisterReceiver(mNetworkStateReciever);
		mMainActivity.setAlertShowing(false);
	}
    


    /**
     * Deletes the two WebView databases by name. Any exception is swallowed, so a failure leaves
     * the files in place and does not reach the caller.
     */
    public void trimCache(Context context) {
        try {
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
        }
    }

    /**
     * Counts the back-stack entries once, then requests that many pops. popBackStack is
     * asynchronous, so the pops run after this method returns.
     */
    public void destroyFragments() {


        int count = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = count; i > 0; i--) {
            getSupportFragmentManager().popBackStack();
        }
    }

    public void quit() {
        // Calls the service without a null check, so the service must be bound when this is
        // called.
        mService.quit();
    }

    /**
     * Any earlier picker tagged "parking" is removed in the same transaction, so only one picker
     * is showing. Both driving and parking pickers use this tag.
     */
    public void startTimePickerFragment(View.OnClickListener onOkClickListener,
                                        int fragmentType) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag("parking");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        TimePickerFragment newFragment = TimePickerFragment
                .newInstance(0);
        // The type is set on the TimePickerFragment class, not on the new instance.
        TimePickerFragment.setFragmentType(fragmentType);
        newFragment.show(ft, "parking");
        // Only the driving and parking types report a screen name. Any other type sends none.
        if (fragmentType == TimePickerFragment.TYPE_DRIVING) {
            sendScreenTracker("driving");
        }
        if (fragmentType == TimePickerFragment.TYPE_PARKING) {
            sendScreenTracker("parking");
        }
        newFragment.setonOkClickListener(onOkClickListener);
    }

    /**
     * commitAllowingStateLoss lets this transaction go through even after the activity state has
     * been saved. Every screen method in this class commits this way.
     */
    private void startSplashFragment() {
        Fragment fragment = new SplashFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        ft.replace(R.id.content_frame, fragment, SplashFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * The splash and the tour are removed explicitly because the tour is added on top rather than
     * replacing the content, so it can still be attached. The main screen is not put on the back
     * stack, so Back does not return to an earlier screen.
     */
    public void startMainFragment() {
        mainFragment = new MainFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment splash = getSupportFragmentManager().findFragmentByTag(
                SplashFragment.TAG);
        if (splash != null) {
            ft.remove(splash);
        }


        Fragment tour = getSupportFragmentManager().findFragmentByTag(
                TourFragment.TAG);
        if (tour != null) {
            ft.remove(tour);
        }
        
        ft.replace(R.id.content_frame, mainFragment, MainFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * Secondary screens like this one go on the back stack, so Back returns to the screen they
     * replaced.
     */
    public void startSMSAutoReplyFragment() {
        Fragment fragment = new SMSAutoReplyFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        ft.replace(R.id.content_frame, fragment, SMSAutoReplyFragment.TAG);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        sendScreenTracker("SMSAutoReply");
    }

    /**
     * The mode reaches the fragment as the "registration_mode" argument.
     */
    public void startLegalNoticeFragment(int registrationMode) {
        Fragment fragment = new LegalNoticeFragment();
        
        Bundle args = new Bundle();
        args.putInt("registration_mode", registrationMode);
        fragment.setArguments(args);
        
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        ft.replace(R.id.content_frame, fragment, LegalNoticeFragment.TAG);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        
        sendScreenTracker("LegalNotice");
    }

    /**
     * Each call builds a tracker from the R.xml.analytics configuration and sets the given label
     * as its screen name.
     */
    public void sendScreenTracker(String fragment) {
    	GoogleAnalytics.getInstance(this).newTracker( R.xml.analytics).setScreenName(fragment);
    }

    // method for bind with service
    private void bindMinikitService() {
        // BIND_AUTO_CREATE creates the service if it is not running. The result arrives through
        // mConnection.
        bindService(new Intent(this, MinikitNeoService.class), mConnection, BIND_AUTO_CREATE);
    }

    /**
     * The handler is unregistered before unbinding, so the service stops posting to it. isPaused
     * is set only when an unbind actually happened.
     */
    @Override
    protected void onPause() {
        super.onPause();
        FacebookUtils.deactivateApp(this);
        if (mBound) {
            mService.setActivityPaused();
            mService.unRegisterCallBack(mHandler);
            unbindService(mConnection);
            mBound = false;
            isPaused = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FacebookUtils.activateApp(this);
        AppEventsLogger.activateApp(this);
        // The first resume after onCreate finds isPaused false, so it does not bind a second time
        // on top of the binding made in onCreate.
        if (isPaused) {
            isPaused = false;
            bindMinikitService();
        }

        // Portrait is locked again on every resume, which undoes the sensor orientation that
        // startVideoFragment requests.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

	/**
	 * On connect, the binder yields the service, the handler is registered, the service is told
	 * the activity is resumed, and the connection state is pushed to listeners. Bind listeners run
	 * last, so they see state that is already updated.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mBound = true;
            mService = ((MinikitNeoService.MiniKitNeoBinder) binder).getService();
            mService.registerCallBack(mHandler);
            mService.setActivityResumed();
            if (mService.getServiceState() == NeoServiceState.ST_CONNECTED) {
                connectionState = true;
                onConnectionStateChanged(true);
                refreshDataFromKit();
            } else {
                // If an earlier binding had seen the service connected and this one does not, the
                // paired flag is stored as true.
                if (connectionState) {
                    PrefUtils.setIsParied(getApplicationContext(), true);
                }
                onConnectionStateChanged(false);

            }
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
            mService = null;
        }
    };

    public MinikitNeoService getService() {
        return mService;
    }

    /**
     * Notifies listeners only when the state differs from the last one pushed. Because isConnected
     * starts false, a first report of false reaches no one. A change to disconnected also stores
     * the paired flag as true.
     */
    private void onConnectionStateChanged(boolean isConnected) {
        if (isConnected != this.isConnected) {
            this.isConnected = isConnected;
            if (!isConnected) {
                PrefUtils.setIsParied(getApplicationContext(), true);
            }
            for (OnStateChangedListener listener : listenerList) {
                listener.onConnectionStateChanged(isConnected);
            }
        }
    }

    /**
     * The same map instance is passed on every call.
     */
    private void onStateChanged(SparseArray<Object> map) {
        for (OnStateChangedListener listener : listenerList) {
            listener.onStateChanged(map);
        }
    }

    private void onParametrsChanged() {
        for (OnStateChangedListener listener : listenerList) {
            listener.onParametrsChanged();
        }
    }
    private void onSettingsChanged() {
        for (OnStateChangedListener listener : listenerList) {
            listener.onSettingsChanged();
        }
    }

    /**
     * The service runs checkIsBusy before any bind listener is notified.
     */
    private void onServiceBound() {
        mService.checkIsBusy();
        for (OnServiceBoundListener listener : bindListeners) {
            listener.onServiceBound();
        }
    }


    public void startRegisterFragment() {
        startRegisterFragment(false);
    }

    /**
     * In edit mode the register screen is added on top and put on the back stack, and the main
     * screen is hidden or shown again. Otherwise it replaces the content, removes the splash, and
     * is not put on the back stack.
     */
    public void startRegisterFragment(boolean editRegistration) {
        Fragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putBoolean("edit", editRegistration);
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        if (editRegistration)
            ft.add(R.id.content_frame, fragment, RegisterFragment.TAG).addToBackStack(null);
        else
            ft.replace(R.id.content_frame, fragment, RegisterFragment.TAG);


        if (editRegistration) {
            showOrHideMainFragments(ft, RegisterFragment.TAG);
        } else {
            Fragment last = getSupportFragmentManager().
                    findFragmentByTag(SplashFragment.TAG);
            if (last != null) {
                ft.remove(last);
            }
        }


        ft.commitAllowingStateLoss();
    }

    /**
     * Returns the last state pushed to listeners, not a fresh query to the service.
     */
    public boolean getConnectionState() {
        return isConnected;
    }

    public void addOnStateChangedListener(OnStateChangedListener listener) {
        listenerList.add(listener);
    }

    public void addOnServiceBoundListener(OnServiceBoundListener listener) {
        bindListeners.add(listener);
    }

    public void removeOnStateChangedListener(OnStateChangedListener listener) {
        listenerList.remove(listener);
    }

    public void removeOnServiceBoundListener(OnServiceBoundListener listener) {
        bindListeners.remove(listener);
    }

    public interface OnStateChangedListener {
        void onConnectionStateChanged(boolean state);

        void onStateChanged(SparseArray<Object> map);

        void onParametrsChanged();
        
        void onSettingsChanged();

    }

    public interface OnServiceBoundListener {
        void onServiceBound();
        void onServiceUnbound();
    }

    /**
     * Returns the live map, so later messages keep changing what the caller holds.
     */
    public SparseArray<Object> getStateMap() {
        return stateMap;
    }

    /**
     * Created in onCreate on the main thread, so the Handler binds to the main looper and every
     * message is handled on the UI thread.
     */
    @SuppressLint("HandlerLeak")
	private void initHandler() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case MinikitNeoService.MSG_PARAMETERS_CHANGED:

                        onParametrsChanged();

                        // falls through to send the firmware version
                    case MinikitNeoService.MSG_FIRMWARE_VERSION_CHANGED:
                    	
                    	// Relies on the service reference still being set when the message
                    	// arrives.
                    	FacebookUtils.sendMinikitVersion(MainActivity.this, getService().getParamsEntity().getFirmwareVersion());
                    	
                    	break;
                        
                    case MinikitNeoService.MSG_SETTINGS_UPDATED:
                    	
                    	
                        onSettingsChanged();
                        
                        break;

                    // The log entry is written only when the activity was already connected.
                    // ST_CONNECTED counts as connected, and any other service state counts as
                    // disconnected.
                    case MinikitNeoService.MSG_BT_STATE_CHANGED:
                        if (isConnected) {
                            Log.w("connectDebug", "MainActivity.handleMessage_MSG_BT_STATE_CHANGED");

                        }

                        if (mService.getServiceState() == NeoServiceState.ST_CONNECTED) {
                            onConnectionStateChanged(true);

                        } else {
                            onConnectionStateChanged(false);

                        }

                        break;
                        
                    case MinikitNeoService.MSG_CHRONOMETER_DIALOG_STATE_CHANGED:
                    	
                    	// The persisted flag keeps repeated MSG_CHRONOMETER_DIALOG_STATE_CHANGED
                    	// messages from stacking parking alerts. Each button clears it again.
                    	if (!getAlertShowing()) {
                    		setAlertShowing(true);
                    		
                            // The third argument of showAlert receives the positive-button
                            // listener that acts on the timers, and the fourth receives the one
                            // that only dismisses.
                            DialogUtils.showAlert(mMainActivity, getString(R.string.root_driving_time), getString(R.string.parkingTimer_parking_active_alert), 
                            		new DialogInterface.OnClickListener() {
            						public void onClick(DialogInterface dialog, int which) {

            							// The driving reminder is started before the parking
            							// chronometer is stopped. Both happen as broadcasts.
            							sendStartDrivingTimer();
            							sendStopParkingTimer();
                    	                PrefUtils.setIsAlertShowing(mMainActivity, false);
                            			dialog.dismiss();
            						}
            					}, 
            					new DialogInterface.OnClickListener() {
        							public void onClick(DialogInterface dialog, int which) {
        								mMainActivity.setAlertShowing(false);
        								
        								dialog.dismiss();
        							}
        					}, true);
                    	}
                    	
                    	break;
                            
                    case MinikitNeoService.MSG_IOS_CONNECTED:
                    	

                        
                    	// The flag is kept in preferences, so a repeated message shows no second
                    	// dialog while it is set. The only button clears the flag, quits the
                    	// service and finishes the activity.
                    	if (!PrefUtils.getIsDialogAnotherPhoneConnectedAppearing(getApplicationContext())) {
                    		
                    		  PrefUtils.setIsDialogAnotherPhoneConnectedAppearing(getApplicationContext(), true);
                    		  
                			DialogUtils.showAlert(MainActivity.this, getApplicationContext().getString(R.string.dual_mode), getApplicationContext().getString(R.string.another_phone_connected),

                					new DialogInterface.OnClickListener() {
                						public void onClick(DialogInterface dialog,
                								int which) {
                							
                							PrefUtils.setIsDialogAnotherPhoneConnectedAppearing(getApplicationContext(), false);
                							
                							dialog.dismiss();
                							
                							quit();
                							
                							finish();
                							
                							
                					
                						}
                					}, false).setCancelable(false);
                    	}
                    	
                    	break;
                        
                    case MinikitNeoService.MSG_GET_TRACKERS:
                    	
                    	sendTrackersInfo();
                    	
                    	break;

                    case MinikitNeoService.MSG_STATISTIC_COLLECTED:
                    	
                    	sendStatistic();
                    	
                    	break;
                }
                // Runs after the switch for every message, including codes the switch does not
                // handle, so listeners always receive the newest payload.
                stateMap.put(msg.what, msg.obj);
                onStateChanged(stateMap);
            }
        };
    }

    /**
     * This and the following pass-throughs do nothing while the service reference is null.
     */
    public void changeVoiceRecognitionMode(boolean minikitMode) {
        if (mService != null) {
            mService.changeVoiceRecognitionMode(minikitMode);
        }
    }
    
    public void setHFPState(boolean active) {
        if (mService != null) {
            mService.setHFPState(active);
        }
    }
    
    public void setMainPhone(boolean isMainPhone) {
        if (mService != null) {
        	mService.setMainPhone(isMainPhone);
        }
    }

	/**
	 * The flag is stored in preferences rather than in a field, so it is shared across instances
	 * and survives until it is cleared.
	 */
	public void setAlertShowing(boolean isShowing) {
		PrefUtils.setIsAlertShowing(mMainActivity, isShowing);
		
	}
	
	public boolean getAlertShowing()
	{
		return PrefUtils.getIsAlertShowing(mMainActivity);
	}

	public void playTurnOn() {
        if (mService != null) {
        	mService.playTurnOn();
        }
    }
	
	
	
	public void recordTurnOn() {
        if (mService != null) {
        	 mService.recordTurnOn();
        }
    }
	
	public void resetTurnOn() {
        if (mService != null) {
        	 mService.resetTurnOn();
        }
    }
	
	
	public void playTurnOff() {
        if (mService != null) {
        	mService.playTurnOff();
        }
    }
	
	public void recordTurnOff() {
        if (mService != null) {
        	 mService.recordTurnOff();
        }
    }
	
	public void resetTurnOff() {
        if (mService != null) {
        	 mService.resetTurnOff();
        }
    }

	public void changeIncallMagicwords(boolean minikitMode) {
        if (mService != null) {
        	mService.setIncallMagicwords(minikitMode);
        }
    }
	

	public void changeOutcallMagicwords(boolean minikitMode) {
        if (mService != null) {
        	mService.setOutcallMagicwords(minikitMode);
        }
    }
	
	public void getTrackers() {
        if (mService != null) {
        	mService.getTrackers();
        }
    }
	
	public void resetTrackers() {
        if (mService != null) {
        	 mService.resetTrackers();
        }
    }
	
	/**
	 * Returns null while no service is set. Callers must handle that case.
	 */
	public LocationEntity getLastKnowLocation() {
		
		if (mService==null)
		{
			return null;
		}
		else
		{
			return  mService.getLastKnowLocation();
		}
        
	}
	
	
	public void getBatteryLevel() {
        if (mService != null) {
        	mService.getBatteryLevel();
        }
    }
	
	public void refreshDataFromKit() {
		
		if (mService != null) {
        	mService.refreshDataFromKit();
        }
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds a single item with id 0. onOptionsItemSelected does not check which item was
        // chosen, so any selection closes the app.
        menu.add(0, 0, 0, R.string.quit_button);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        
    	// The app-closed broadcast also reaches this activity's own close receiver, as well as any
    	// other receiver that listens for it.
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.elinext.android.parrot.mynos.app_closed");
    	sendBroadcast(broadcastIntent);
    	finish();  
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        return true;
    }
    
    private BroadcastReceiver mNetworkStateReciever = new NetworkStateReciever();
    
    /**
     * On a locale change the receiver ends the whole process through System.exit, so no screen
     * keeps text from the old locale.
     */
    private BroadcastReceiver languageReceiver = new BroadcastReceiver() { 
        @Override 
        public void onReceive(Context context, Intent intent) { 
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)){ 

            	System.runFinalization(); 
                System.gc(); 
                System.exit(0); 
                finish();
            } 

        } 
    }; 
    
    /**
     * onReceive finishes the activity only when the action equals the app-closed string. The
     * filter registers both that action and ACTION_APPLICATION_FORCE_CLOSE.
     */
    private void initCloseReciever() {
        mCloseReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.elinext.android.parrot.mynos.app_closed"))
                    finish();
            }
        };
        
        IntentFilter filter; 
        filter = new IntentFilter();
        filter.addAction("com.elinext.android.parrot.mynos.app_closed");
        filter.addAction(ACTION_APPLICATION_FORCE_CLOSE);
        registerReceiver(mCloseReciever, filter);
    }
    
    /**
     * Does nothing unless the service is set and analytics are turned on in preferences. It copies
     * a fixed list of keys from the service's tracker map onto a new analytics tracker, then asks
     * the service for the chronometer and reminder states.
     */
    private void sendTrackersInfo() {
    	if (mService == null) {
    		return;
    	}
    	
    	if (!PrefUtils.isAnalyticsActivated(this)) {
    		return;
    	}
    	
    	// Here the service's getTrackers return value is used, whereas the public getTrackers
    	// wrapper discards it.
    	TrackerEntity mTrackerEntity = mService.getTrackers(); 
    	String value;
    	Tracker mTracker;

    	mTracker = GoogleAnalytics.getInstance(this).newTracker( R.xml.analytics);
    	// Each value is looked up by key. A missing key sets null.
    	value = mTrackerEntity.getTrackersMap().get("nbcalls_duration");
    	mTracker.set("nbcalls_duration", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("battery_level");
    	mTracker.set("battery_level", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("nbcalls_percent");
    	mTracker.set("nbcalls_percent", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("bluetooth_address");
    	mTracker.set("bluetooth_address", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("nb_phone_paired");
    	mTracker.set("nb_phone_paired", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("software_version");
    	mTracker.set("software_version", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("software_language");
    	mTracker.set("software_language", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("voice_recognition_choice");
    	mTracker.set("voice_recognition_choice", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("double_hfp");
    	mTracker.set("double_hfp", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("prompt_custom_turnon");
    	mTracker.set("prompt_custom_turnon", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("prompt_custom_turnoff");
    	mTracker.set("prompt_custom_turnoff", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("magicwords_inccall");
    	mTracker.set("magicwords_inccall", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("magicwords_outcall");
    	mTracker.set("magicwords_outcall", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("wbcalls_duration");
    	mTracker.set("wbcalls_duration", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("wbcalls_percent");
    	mTracker.set("wbcalls_percent", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("callsvolume");
    	mTracker.set("callsvolume", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("conn_success_after_deepsleep");
    	mTracker.set("conn_success_after_deepsleep", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("conn_fail_after_deepsleep");
    	mTracker.set("conn_fail_after_deepsleep", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("fakewbcalls_percent");
    	mTracker.set("fakewbcalls_percent", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("fakewbcalls_duration");
    	mTracker.set("fakewbcalls_duration", value);
    	
    	value = mTrackerEntity.getTrackersMap().get("pi_number");
    	mTracker.set("pi_number", value);
    	
    	// These two requests follow the tracker upload when MSG_GET_TRACKERS is handled.
    	getService().getChronometerState();
    	getService().getDrivingTimeReminderState();
    }
    
    /**
     * Sends the collected statistics only when the service has an entity, a network is connected,
     * and at least a week has passed since the stored send time. Example: a last send 6 days ago
     * gives 518,400,000 ms, which is below 604,800,000, so nothing is sent; at 7 days it is sent.
     * This method reads the stored send time but does not update it.
     */
    private void sendStatistic() {
		if (mService == null) {
			return;
		}

		StatisticEntity statistic = mService.getStatisticEntity();
		if (statistic == null) {
			return;
		}

		if (checkNetworkStatus()) { // check that network is connected
			long nowTime = Calendar.getInstance().getTimeInMillis();
			long lastSendTime = PrefUtils
					.getStatisticSendTime(getApplicationContext());
			// send at most once a week
			if (nowTime - lastSendTime >= DateUtils.WEEK_IN_MILLIS) {
				ApiHelper.sendUserData(getApplicationContext(), statistic,
						new ApiHelper.StatisticCallback(getApplicationContext()));
			}

		}

	}
	
	 /**
	  * Returns false when there is no active network, which getActiveNetworkInfo reports as null,
	  * or when that network is not in the CONNECTED state.
	  */
	 public boolean checkNetworkStatus() {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) 
					getSystemService(CONNECTIVITY_SERVICE);
			
			NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
			
			if (activeNetwork != null && 
					activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
		        return true;
		    } else {
		        return false;
		    }
		}
	 
	 /**
	  * Like the other secondary screens, Help replaces the content, goes on the back stack, and
	  * reports its screen name.
	  */
	 public void startHelpFragment() {
		 
		 Fragment fragment = new HelpFragment();
         FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
         ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
         ft.replace(R.id.content_frame, fragment, HelpFragment.TAG);
         ft.addToBackStack(null);
         ft.commitAllowingStateLoss();
         sendScreenTracker("Help");
	 }
	
	/**
	 * Lets the video rotate with the sensor until the next onResume locks portrait again. The tour
	 * is added rather than replacing the content, so the main screen stays attached and only has
	 * its visibility toggled.
	 */
	public void startVideoFragment() {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        Fragment fragment = new TourFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        ft.add(R.id.content_frame, fragment, TourFragment.TAG);
        showOrHideMainFragments(ft, TourFragment.TAG);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        sendScreenTracker("Video");

    }
	
	/**
	 * Looks up fragments as they are before the pending transaction, so a fragment with the same
	 * tag that is being added in this transaction is not found and removed. The main screen is
	 * toggled: visible becomes hidden, and hidden becomes shown. Both checks read the current
	 * state, so at most one of them applies.
	 */
	private void showOrHideMainFragments(FragmentTransaction ft, String tag) {
        Fragment last = getSupportFragmentManager().findFragmentByTag(tag);
        if (last != null) {
            ft.remove(last);
        }

        Fragment prev = getSupportFragmentManager().findFragmentByTag(
                MainFragment.TAG);
        if (prev != null && !prev.isHidden()) {
            ft.hide(prev);
        }
        if (prev != null && prev.isHidden()) {
            ft.show(prev);
        }

    }

    public void startNoteFragment() {
        Fragment fragment = new NoteFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        ft.replace(R.id.content_frame, fragment, NoteFragment.TAG);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        sendScreenTracker("Note");
    }
    
    /**
     * Requires startMainFragment to have run in this instance, because mainFragment is null until
     * then.
     */
    public void updateAllAboutTimers() {
		
    	  mainFragment.updateAllAboutTimers();
    }
    
    public void startMapFragment() {
        Fragment fragment = new MapFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        ft.replace(R.id.content_frame, fragment, MapFragment.TAG);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        sendScreenTracker("Map");
    }
    
    
    /**
     * Broadcasts the chronometer action with the command "chronometer.active" set to false.
     */
    private void sendStopParkingTimer() {
    	sendCommand("chronometer.active", false, null, SEND_COMMAND_PARKING);
    }
    
    /**
     * Broadcasts the driving-reminder action with the command "driving_reminder.active" set to
     * true.
     */
    private void sendStartDrivingTimer() {
    	sendCommand("driving_reminder.active", true, null, SEND_COMMAND_DRIVING);
    }
    
    /**
     * The selector chooses the action, and any other selector value leaves the intent without one.
     * An extra is added only for an argument that is not null, and both callers pass no interval,
     * so "mynos_long" is never set by them.
     */
    private void sendCommand(String command, Boolean boolValue, Long timeInterval, int drivingOrParking) {
    	
    	Intent broadcastIntent = new Intent();
    	
    	if (drivingOrParking == SEND_COMMAND_DRIVING) {
    		broadcastIntent.setAction("com.elinext.android.parrot.mynos.driving_reminder");
    	}
    	if ( drivingOrParking == SEND_COMMAND_PARKING) {
    		broadcastIntent.setAction("com.elinext.android.parrot.mynos.chronometer");
    	}
    	
    	broadcastIntent.putExtra("command", command);
    	
    	if (boolValue != null) {
    		broadcastIntent.putExtra("mynos_bool", boolValue);
    	}
    	
    	if (timeInterval != null) {
    		broadcastIntent.putExtra("mynos_long", timeInterval);
    	}
    	
    	sendBroadcast(broadcastIntent);
    }
}
