/*
 * Drives the app's main screen as a fragment: a battery-level wheel while connected, a static map
 * preview of the reverse-geocoded last known location, an advert when unpaired, a drop-down for
 * sharing the location by SMS or mail, an auto-reply toggle, and two countdown timers on parking
 * and driving tabs. Timer state is read from the activity's bound service and drawn by local
 * CountDownTimers, while starting and stopping a timer is requested by broadcast intents instead
 * of changing that state directly. onResume adds a bind listener and a service callback handler
 * that onPause removes, so service updates are taken between those two calls. onCreateView fills
 * the view fields before the other methods use them, and initilizeMapView must run before any
 * marker work.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.entries.AutoReplyEntity;
import com.renrinix.minikitneo2.android.entries.ChronometerEntity;
import com.renrinix.minikitneo2.android.entries.DrivingTimeReminderEntity;
import com.renrinix.minikitneo2.android.entries.LocationEntity;
import com.renrinix.minikitneo2.android.service.MinikitNeoService;
import com.renrinix.minikitneo2.android.ui.ParrotTextView;
import com.renrinix.minikitneo2.android.ui.ProgressWheel;
import com.renrinix.minikitneo2.android.utils.ConvertLocation;
import com.renrinix.minikitneo2.android.utils.ConverterUtils;
import com.renrinix.minikitneo2.android.utils.DialogUtils;
import com.renrinix.minikitneo2.android.utils.FacebookUtils;
import com.renrinix.minikitneo2.android.utils.PrefUtils;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainScreenFragment extends BaseStateFragment implements View.OnClickListener {
    public final static String TAG = MainScreenFragment.class.getSimpleName();
    /**
     * Side in pixels of the square progress wheel, set in onCreateView to half the screen width
     * rounded to a multiple of ten: a width of 1080 gives 540, and 1075 gives round(53.75) times
     * 10, also 540. It is static, so every instance shares the last computed value.
     */
    private static int WHEEL_HEIGHT = 0;
    /**
     * Values for the last argument of sendCommand that pick the broadcast action; any other value
     * leaves the intent without an action.
     */
    public final static int SEND_COMMAND_PARKING = 0;
    private final static int SEND_COMMAND_DRIVING = 1;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST=123 ;
    // The request's dialog resumes the screen when it closes: a refusal is not asked again.
    private boolean isLocationPermissionAsked;
    private ProgressWheel mProgressWheel;
    private View map;
    View vAddressBar;
    private TextView tvTop;
    private TextView tvBottom;

    /**
     * Camera zoom for a valid location; an invalid one is shown at zoom 0, the whole world.
     */
    private final float MAP_ZOOM = 15;

    private LocationEntity mLocationEntity;
    private TextView ibParkingTab = null;
    private TextView ibDrivingTab = null;
    private ToggleButton bAutoReplyMain;

    private LinearLayout llTabLayout = null;

    View vMap = null;
    View vMail = null;
    View vSms = null;
    View vNote = null;
    private View rlSenderItems = null;

    private MainActivity mMainActivity;

    private Marker mMarker;

    private GoogleMap googleMap;
    private View rootView;

    private MapView mapView;

    private TextView address;
    private boolean isPaired;
    ImageView ivSender;
    private ImageView advert;
    private View flVideoLayout;

    /**
     * Command names sent in the "command" extra; the INIT ones go with a long value and the ACTIVE
     * ones with a boolean, as the send helpers near the end show.
     */
    private final static String MYNOS_CHRONOMETER_INIT = "chronometer.time_init";
    private final static String MYNOS_CHRONOMETER_ACTIVE = "chronometer.active";
    private final static String MYNOS_DRIVING_INIT = "driving_reminder.time_init";
    private final static String MYNOS_DRIVING_ACTIVE = "driving_reminder.active";

    private ChronometerEntity mChronometerEntity;
    private DrivingTimeReminderEntity mDrivingTimeReminderEntity;

    private ToggleButton parkingTimerStartStop;
    private ToggleButton drivingTimerStartStop;
    private TextView parkingTimerTop;
    private ParrotTextView parkingTimerBottom;
    private TextView drivingTimerTop;
    private ParrotTextView drivingTimerBottom;
    private ProgressBar drivingTimerProgressBar;
    private ProgressBar parkingTimerProgressBar;

    private View parkingView;
    private View drivingView;

    /**
     * Initial durations in milliseconds, written by setInitialTime; setRemainTime reloads the
     * value from the entity instead of using these.
     */
    private long parkingInitTime;
    private long drivingInitTime;

    /**
     * End time minus start time of the entity, computed when a timer is drawn as active;
     * setRemainTime uses it only to check that it is not zero.
     */
    private long parkingTimerDuration;
    private long drivingTimerDuration;

    private CountDownTimer parkingCountDownTimer;
    private CountDownTimer drivingCountDownTimer;

    /**
     * Debounce flag for onClick: it is set on a click and cleared 100 ms later, and clicks that
     * land inside that window are ignored.
     */
    private boolean isClicked;

    /**
     * Kept so that onServiceBound can run initilizeMapView again with the state that onCreateView
     * had; each call of initilizeMapView overwrites it.
     */
    private Bundle mSavedInstanceState;

    private ImageButton btnHeaderRight;

    private AutoReplyEntity autoReplyEntity;
    private TextView mAutoReplyText;

    /**
     * Added in onResume and removed in onPause and onDestroy; when the service binds it loads the
     * timer state, the last known location and the battery level, and starts routing service
     * messages into mHandler.
     */
    private final MainActivity.OnServiceBoundListener bindListener = new MainActivity.OnServiceBoundListener() {

        @Override
        public void onServiceUnbound() {
        }

        @Override
        public void onServiceBound() {
            // Timers are loaded first because they need the service that has just become
            // available.
            initTimers();
            mMainActivity.getService().checkIsBusy();
            mLocationEntity = mMainActivity.getLastKnowLocation();
            double latitude = mLocationEntity.getLatitude();
            // Runs again after binding so the preview uses the location just fetched; the tag
            // check inside keeps mapView.onCreate from running a second time.
            initilizeMapView(rootView, mSavedInstanceState);

            // After binding the screen starts in the disconnected layout; a later connection
            // change from the activity redraws it.
            onConnectionStateChanged(false);
            initBatteryLevel();
            if (mMainActivity.getService() != null) {
                mMainActivity.getService().registerCallBack(mHandler);
            }
        }
    };

    /**
     * Enables the advert again when the delayed message from its touch listener arrives, one
     * second after the touch.
     */
    Handler waitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            advert.setEnabled(true);
        }

    };


    /**
     * A zero-length AlphaAnimation with fillAfter keeps the view drawn at the given alpha, such as
     * 0.88 or 0.3, without View.setAlpha; clearAnimation removes the effect.
     */
    private void changeAlphaWithOlderVersions(View view, float alpha) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast to MainActivity, so this fragment only works inside that activity, and
        // later methods rely on mMainActivity being set.
        mMainActivity = (MainActivity) getActivity();
    }

    /**
     * State of the share drop-down, where true means closed; showSpinner and hideSpinner act only
     * when it differs from the state they want.
     */
    private boolean isHidden = true;
    Bundle savedInstanceState;
    Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A null bundle does not overwrite one kept from an earlier call.
        if (savedInstanceState != null)
            this.savedInstanceState = savedInstanceState;
        // If either argument is null, rootView keeps its previous value, and every lookup below
        // needs it to be non-null.
        if (container != null && inflater != null) {
            rootView = inflater.inflate(R.layout.fragment_main_screen, container, false);
        }
        initHeader(rootView, R.string.main_activity_title);
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        int width = mDisplayMetrics.widthPixels;

        flVideoLayout = rootView.findViewById(R.id.flVideoAdvert);

        // Half the width divided by ten, rounded with Math.round, then multiplied by ten again.
        WHEEL_HEIGHT = (int) (Math.round((width * 0.5) / 10.0) * 10);

        View bMap = rootView.findViewById(R.id.bMap);
        bMap.setOnClickListener(this);


        mProgressWheel = (ProgressWheel) rootView.findViewById(R.id.threeLayersIndicatorWheel);

        // The wheel is sized to a WHEEL_HEIGHT square and centred in both directions in its
        // RelativeLayout parent.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(WHEEL_HEIGHT, WHEEL_HEIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mProgressWheel.setLayoutParams(layoutParams);


        mProgressWheel.setViewheight(WHEEL_HEIGHT);
        mProgressWheel.setWheelMode(ProgressWheel.WheelMode.MAIN);

        mAutoReplyText = (TextView) rootView.findViewById(R.id.auto_reply_text);

        bAutoReplyMain = (ToggleButton) rootView.findViewById(R.id.bMainScreenAutoReply);
        bAutoReplyMain.setOnClickListener(this);
        bAutoReplyMain.setOnCheckedChangeListener(onAutoReplyCheckedChangeListener);
        // Starts unchecked; refreshUi further down sets the stored auto-reply state.
        bAutoReplyMain.setChecked(false);


        ibParkingTab = (TextView) rootView.findViewById(R.id.ibTabParking);
        ibDrivingTab = (TextView) rootView.findViewById(R.id.ibTabDriving);
        llTabLayout = (LinearLayout) rootView.findViewById(R.id.llTabLaoyut);

        ibParkingTab.setOnClickListener(this);
        ibDrivingTab.setOnClickListener(this);


        inflateSenderDropDownViews();


        parkingTimerStartStop = (ToggleButton) rootView.findViewById(R.id.btn_parking_timer);
        parkingTimerStartStop.setOnClickListener(this);
        drivingTimerStartStop = (ToggleButton) rootView.findViewById(R.id.btn_driving_timer);
        drivingTimerStartStop.setOnClickListener(this);

        rootView.findViewById(R.id.btn_parking_timer_active).setOnClickListener(this);
        rootView.findViewById(R.id.btn_driving_timer_active).setOnClickListener(this);

        ivSender = (ImageView) rootView.findViewById(R.id.btn_send);
        ivSender.setOnClickListener(this);

        advert = (ImageView) rootView.findViewById(R.id.btn_advert);

        // A disabled view does not pass touch events to its OnTouchListener, so disabling the
        // advert stops the down and up events of a single tap from starting the video fragment
        // twice; waitHandler enables it again after 1000 ms. Returning false leaves the event to
        // the view's normal handling.
        advert.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mMainActivity.startVideoFragment();
                advert.setEnabled(false);
                waitHandler.sendEmptyMessageDelayed(0, 1000);
                return false;
            }
        });

        MediaController mediaController = new MediaController(getActivity());
        mediaController.setVisibility(View.GONE);
        mediaController.setAnchorView(advert);


        map = rootView.findViewById(R.id.btn_map);
        map.setOnClickListener(this);

        vAddressBar = rootView.findViewById(R.id.llAddressBar);
        // The address bar is drawn at 88 percent opacity and takes the map button's visibility;
        // changeViewByState keeps the two in step after this.
        changeAlphaWithOlderVersions(vAddressBar, 0.88f);

        vAddressBar.setVisibility(map.getVisibility());


        address = ((ParrotTextView) rootView.findViewById(R.id.address));

        // The pairing state decides, in changeViewByState, whether the disconnected screen shows
        // the map or the advert.
        isPaired = PrefUtils.isParied(getActivity());


        parkingView = rootView.findViewById(R.id.parking_timer_layout);
        drivingView = rootView.findViewById(R.id.driving_timer_layout);
        parkingTimerTop = (ParrotTextView) rootView.findViewById(R.id.parking_timer_top);
        parkingTimerBottom = (ParrotTextView) rootView.findViewById(R.id.parking_timer_bottom);
        drivingTimerTop = (ParrotTextView) rootView.findViewById(R.id.driving_timer_top);
        drivingTimerBottom = (ParrotTextView) rootView.findViewById(R.id.driving_timer_bottom);
        drivingTimerProgressBar = (ProgressBar) rootView.findViewById(R.id.driving_seek_bar);

        parkingTimerProgressBar = (ProgressBar) rootView.findViewById(R.id.parking_seek_bar);

        btnHeaderRight = (ImageButton) rootView.findViewById(R.id.btn_header_right);
        btnHeaderRight.setVisibility(View.VISIBLE);
        btnHeaderRight.setOnClickListener(this);

        // Runs before the state and map setup so the auto-reply toggle and label match the stored
        // setting from the first frame.
        refreshUi(getActivity());

        mLocationEntity = mMainActivity.getLastKnowLocation();

        // Lays out wheel, advert, map and address bar for the activity's current connection state;
        // it needs map, flVideoLayout, advert and vAddressBar, all found above.
        changeViewByState(mMainActivity.getConnectionState());
        // Passes the current bundle, which may be null, into the MapView lifecycle.
        initilizeMapView(rootView, savedInstanceState);
        // Picks the driving tab if the service reports an active driving timer, and the parking
        // tab otherwise; before the service is bound it does nothing.
        showTabWithActiveTimer();

        return rootView;
    }

    /**
     * Requests the location permissions that are not granted yet.
     */
    private boolean requestLocationPermission() {
        String fineLoc = android.Manifest.permission.ACCESS_FINE_LOCATION;
        String coarseLoc = android.Manifest.permission.ACCESS_COARSE_LOCATION;


        // Each permission is checked on its own, so only the missing ones are requested; when fine
        // location is already granted, only coarse is asked for.
        int fineGrant = ActivityCompat.checkSelfPermission(getActivity(), fineLoc);
        int coarseGrant = ActivityCompat.checkSelfPermission(getActivity(), coarseLoc);

        List<String> permsNeeded = new ArrayList<String>();
        if (fineGrant != PackageManager.PERMISSION_GRANTED)
            permsNeeded.add(fineLoc);
        if (coarseGrant != PackageManager.PERMISSION_GRANTED)
            permsNeeded.add(coarseLoc);
        boolean havePermissions =false;

        if (!permsNeeded.isEmpty()) {
            // found missing permissions, request them

            String[] permArray = permsNeeded.toArray(new String[permsNeeded.size()]);
            // Asked through the fragment, so that the answer comes back to onRequestPermissionsResult.
            if (!isLocationPermissionAsked)
                requestPermissions(permArray, PERMISSION_REQUEST);
            // The flag is set even when the request above was skipped, so the request is made at
            // most once per fragment instance, although onResume calls this on every resume.
            isLocationPermissionAsked = true;
        } else {
            // all permissions needed here have been granted
            havePermissions = true;
        }
        // True only when both fine and coarse location are granted; onResume ignores the value.
        return havePermissions;
    }

    /**
     * Handle result of permissions request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The service follows the location once it may.
        if (requestCode == PERMISSION_REQUEST && mMainActivity.getService() != null) {
            mMainActivity.getService().startLocationUpdatesListener();
        }
    }


    /**
     * Sets up the map preview: runs MapView.onCreate once per view, then gets the map
     * asynchronously, stores it in googleMap, makes it a non-interactive preview whose clicks open
     * the map fragment, and centres it on mLocationEntity with a marker.
     */
    private void initilizeMapView(final View view, final Bundle savedInstanceState) {
        mSavedInstanceState = savedInstanceState;
        mapView = (MapView) view.findViewById(R.id.mapView);
        // Initializes the Maps library before BitmapDescriptorFactory is used in loadMapIcon.
        MapsInitializer.initialize(mMainActivity);

        // The tag marks a MapView whose onCreate has already run; this method is called from
        // onCreateView and again from onServiceBound, and the tag keeps the second call from
        // creating the map again.
        if (mapView.getTag() == null) {
            mapView.onCreate(savedInstanceState);
            mapView.setTag(new Object());
        }
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null) {
                    MainScreenFragment.this.googleMap = googleMap;
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            mMainActivity.startMapFragment();
                        }
                    });
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            mMainActivity.startMapFragment();
                            // Returning false keeps the map's default marker handling after the
                            // map fragment is opened.
                            return false;
                        }
                    });

                    // With gestures and zoom controls off the preview can't be panned, so a touch
                    // only reaches the click listeners above.
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                    if (mLocationEntity != null) {
                        LatLng latlngForMarker = new LatLng(mLocationEntity.getLatitude(), mLocationEntity.getLongtitude());
                        // ConvertLocation runs as a background task: onPreExecute shows a loading
                        // text, and onPostExecute shows the address it found and stores it on the
                        // entity for textForShare, or clears the text when the result is null.
                        new ConvertLocation(getActivity()) {
                            @Override
                            protected void onPreExecute() {
                                address.setText(R.string.loading_info);
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                if (result != null) {
                                    mLocationEntity.setAddress(result);
                                    address.setText(result);
                                } else {
                                    address.setText("");
                                }
                            }
                        }.execute(mLocationEntity);

                        // Zoom is MAP_ZOOM for a valid location and 0 otherwise; the camera moves
                        // even for an invalid location, but the marker below is added only for a
                        // valid one.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlngForMarker,
                                mLocationEntity.isValid() ? MAP_ZOOM : 0));
                        // The old marker is removed first, so repeated calls leave a single pin.
                        if (mMarker != null) {
                            mMarker.remove();
                        }
                        if (mLocationEntity.isValid()) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(latlngForMarker);
                            markerOptions.icon(loadMapIcon());
                            mMarker = googleMap.addMarker(markerOptions);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // MapView needs the fragment's lifecycle calls passed on to it; this one passes
        // onLowMemory, and onResume, onPause and onDestroy pass the others.
        mapView.onLowMemory();
        System.gc();
    }

    @Override
    public void onDestroy() {
        // Releases the map, the bind listener and both countdowns; a CountDownTimer keeps ticking
        // until cancelled, and its callbacks touch this fragment's views.
        if (mapView != null) {
            mapView.onDestroy();
        }

        if (mMainActivity != null) {
            mMainActivity.removeOnServiceBoundListener(bindListener);
        }
        System.gc();
        cancelTimers();
        super.onDestroy();
    }

    /**
     * Redraws the auto-reply label to match the toggle: white text, the "on" string and a fully
     * opaque icon when checked, or semi-transparent text, the "off" string and the icon at alpha
     * 120 of 255 when not. It only changes the label; onClick flips the stored setting.
     */
    CompoundButton.OnCheckedChangeListener onAutoReplyCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            int color;
            if (isChecked) {
                color = android.R.color.white;
            } else {
                color = R.color.white_semialpha;
            }

            int text;
            if (isChecked) {
                text = R.string.root_call_reply_on;
            } else {
                text = R.string.root_call_reply_off;
            }

            mAutoReplyText.setTextColor(getResources().getColor(color));
            mAutoReplyText.setText(text);

            Drawable drawable = getResources().getDrawable(R.drawable.autoreply);
            drawable.setAlpha(isChecked ? 255 : 120);

            mAutoReplyText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    };

    /**
     * When the page becomes visible the auto-reply state is reloaded; mDrivingTimeReminderEntity
     * is set only once the service has been reached, so nothing is refreshed before the first
     * timer load.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (mMainActivity != null && mDrivingTimeReminderEntity != null) {
                refreshUi(getActivity());
            }
        }
    }

    /**
     * Reads the stored auto-reply state into autoReplyEntity, which onClick later flips. The
     * listener is called directly because setChecked only notifies it when the checked state
     * actually changes, so without this call the label would keep its old text whenever the toggle
     * already holds the stored value.
     */
    public void refreshUi(Context context) {
        autoReplyEntity = new AutoReplyEntity(context);

        if (bAutoReplyMain != null) {
            if (autoReplyEntity.getActive()) {
                bAutoReplyMain.setChecked(true);
                onAutoReplyCheckedChangeListener.onCheckedChanged(bAutoReplyMain, true);
            } else {
                bAutoReplyMain.setChecked(false);
                onAutoReplyCheckedChangeListener.onCheckedChanged(bAutoReplyMain, false);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause; if the service is already bound, the callback handler
        // is registered now instead of waiting for onServiceBound.
        mMainActivity.addOnServiceBoundListener(bindListener);
        if (mMainActivity.getService() != null) {
            mMainActivity.getService().registerCallBack(mHandler);
        }

        initBatteryLevel();
        // Does nothing until the service is bound; onServiceBound calls it again at that point.
        initTimers();
        if (mapView != null) {
            mapView.onResume();
        }
        // Finds the drop-down views again and attaches their click listeners again.
        inflateSenderDropDownViews();
        // On this pass only the map click listener is set again; the camera and marker stay as
        // initilizeMapView left them.
        mapView = (MapView) rootView.findViewById(R.id.mapView);
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null) {
                        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                mMainActivity.startMapFragment();
                            }
                        });
                    }
                }
            });
        }
        // The share drop-down is closed on every resume.
        hideSpinner();
        refreshUi(getActivity());
        reinitDrivingTimerUi();
        reinitParkingTimerUi();
        if (getView() != null) {
            showTabWithActiveTimer();
        }

        bAutoReplyMain.setChecked(bAutoReplyMain.isChecked());

        // Called on every resume; the flag inside limits it to a single system dialog, and the
        // dialog resumes the screen again when it closes.
        requestLocationPermission();
    }

    /**
     * Loads both timer states from the service and redraws both timer views; without a bound
     * service it does nothing. The two reinit methods below do the same for one timer each.
     */
    public void initTimers() {
        if (mMainActivity != null && mMainActivity.getService() != null) {
            mChronometerEntity = mMainActivity.getService().getChronometerState();
            mDrivingTimeReminderEntity = mMainActivity.getService().getDrivingTimeReminderState();
            initParkingTimerByEntity(mChronometerEntity);
            initDrivingTimerByEntity(mDrivingTimeReminderEntity);
        }
    }

    public void reinitDrivingTimerUi() {
        if (mMainActivity != null && mMainActivity.getService() != null) {
            mDrivingTimeReminderEntity = mMainActivity.getService().getDrivingTimeReminderState();
            initDrivingTimerByEntity(mDrivingTimeReminderEntity);
        }
    }

    public void reinitParkingTimerUi() {
        if (mMainActivity != null && mMainActivity.getService() != null) {
            mChronometerEntity = mMainActivity.getService().getChronometerState();
            initParkingTimerByEntity(mChronometerEntity);
        }
    }

    /**
     * Cancels whichever countdowns exist; the CountDownTimer objects stay in their fields until a
     * timer is drawn again and replaces them.
     */
    private void cancelTimers() {
        if (parkingCountDownTimer != null) {
            parkingCountDownTimer.cancel();
        }

        if (drivingCountDownTimer != null) {
            drivingCountDownTimer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume, so service messages don't reach mHandler
        // while the screen is paused.
        mMainActivity.removeOnServiceBoundListener(bindListener);
        if (mMainActivity.getService() != null) {
            mMainActivity.getService().unRegisterCallBack(mHandler);
        }
        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * Draws the driving timer from the entity. The top label shows the initial time; when the
     * timer is active the toggle is checked, the bottom label takes the theme colour, the
     * remaining time is shown, and a one-second CountDownTimer keeps label and progress updated;
     * when inactive the stopped layout is drawn and any driving countdown is cancelled. The
     * parameter shadows the field, but setInitialTime and setRemainTime read the field, so callers
     * assign the field first.
     */
    private void initDrivingTimerByEntity(DrivingTimeReminderEntity mDrivingTimeReminderEntity) {
        setInitialTime(true, false);

        if (mDrivingTimeReminderEntity.isActive()) {

            drivingTimerStartStop.setChecked(mDrivingTimeReminderEntity.isActive());
            TypedValue typedValue = ThemeUtils.getThemeAttribute(mMainActivity,
                    R.attr.color_timer_text_left);
            if (typedValue != null && mDrivingTimeReminderEntity.isActive()) {
                drivingTimerBottom.setTextColor(typedValue.data);
            }
            mDrivingTimeReminderEntity.setStartTime(System.currentTimeMillis());
            long remainTime = mDrivingTimeReminderEntity.getRemainTime();
            drivingTimerDuration = mDrivingTimeReminderEntity.getEndTime()
                    - mDrivingTimeReminderEntity.getStartTime();
            setRemainTime(remainTime, drivingInitTime, drivingTimerDuration, true, false);

            if (drivingCountDownTimer != null) {
                drivingCountDownTimer.cancel();
            }
            // Counts the remaining time down in steps of 1000 ms; each tick writes the new
            // remaining time to the entity and redraws the bottom label and progress bar through
            // setRemainTime.
            drivingCountDownTimer = new CountDownTimer(remainTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setRemainTime(millisUntilFinished, drivingInitTime,
                            drivingTimerDuration, true, false);
                }

                @Override
                public void onFinish() {
                    // At zero the driving countdown broadcasts a stop command and resets the view;
                    // the parking countdown below only resets the view.
                    sendStopDrivingTimer();
                    changeToInactiveTimerUi(drivingTimerBottom, drivingTimerTop, drivingTimerProgressBar,
                            drivingTimerStartStop, true, false);
                }
            };
            cancelTimers();
            drivingCountDownTimer.start();
        } else {
            changeToInactiveTimerUi(drivingTimerBottom, drivingTimerTop, drivingTimerProgressBar,
                    drivingTimerStartStop, true, false);
            if (drivingCountDownTimer != null) {
                drivingCountDownTimer.cancel();
            }
        }
    }

    /**
     * Same steps as initDrivingTimerByEntity, for the parking timer and mChronometerEntity, whose
     * getInitTime takes no context.
     */
    private void initParkingTimerByEntity(ChronometerEntity mChronometerEntity) {
        setInitialTime(false, true);
        if (mChronometerEntity.isActive()) {
            parkingTimerStartStop.setChecked(mChronometerEntity.isActive());
            TypedValue typedValue = ThemeUtils.getThemeAttribute(mMainActivity,
                    R.attr.color_timer_text_left);
            if (typedValue != null && mChronometerEntity.isActive()) {
                parkingTimerBottom.setTextColor(typedValue.data);
            }
            mChronometerEntity.setStartTime(System.currentTimeMillis());
            long remainTime = mChronometerEntity.getRemainTime();
            parkingTimerDuration = mChronometerEntity.getEndTime() - mChronometerEntity.getStartTime();
            setRemainTime(remainTime, parkingInitTime, parkingTimerDuration, false, true);

            if (parkingCountDownTimer != null) {
                parkingCountDownTimer.cancel();
            }
            parkingCountDownTimer = new CountDownTimer(remainTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setRemainTime(millisUntilFinished, parkingInitTime,
                            parkingTimerDuration, false, true);
                }

                @Override
                public void onFinish() {
                    Log.i("DTD", "sendStop");
                    changeToInactiveTimerUi(parkingTimerBottom, parkingTimerTop, parkingTimerProgressBar,
                            parkingTimerStartStop, false, true);
                }
            };
            cancelTimers();
            parkingCountDownTimer.start();
        } else {
            changeToInactiveTimerUi(parkingTimerBottom, parkingTimerTop, parkingTimerProgressBar,
                    parkingTimerStartStop, false, true);
            if (parkingCountDownTimer != null) {
                parkingCountDownTimer.cancel();
            }
        }
    }


    /**
     * Shows one timer's initial time on its top label and stores it in drivingInitTime or
     * parkingInitTime; the flag that is true picks the entity, and parking wins if both are true.
     * The value comes from the entity fields, which must be non-null.
     */
    private void setInitialTime(boolean isDriving, boolean isParking) {
        long millis = 0;
        if (isDriving) {
            millis = mDrivingTimeReminderEntity.getInitTime(getActivity());
        }
        if (isParking) {
            millis = mChronometerEntity.getInitTime();
        }
        // Whole hours modulo 24 and whole minutes modulo 60: 5,400,000 ms gives 1 and 30, and 26
        // hours would be shown as 2.
        int hours = (int) ((millis / (1000 * 60 * 60)) % 24);
        int minutes = (int) ((millis / (1000 * 60)) % 60);
        if (mMainActivity != null) {


            // The format joins the one-letter hour and minute strings, with minutes padded to two
            // digits, so 1 hour and 5 minutes give 1, the hour letter, a space, 05 and the minute
            // letter.
            String text = "%d" + getResources().getString(R.string.parkingTimer_hour_one_letter) + " %02d"
                    + getResources().getString(R.string.parkingTimer_minute_one_letter);
            text = String.format(text, hours, minutes);
            if (isDriving) {
                drivingTimerTop.setText(text);
                drivingInitTime = millis;
            }
            if (isParking) {
                parkingTimerTop.setText(text);
                parkingInitTime = millis;
            }
        }
    }

    /**
     * Both labels are kept in fields, and the last call decides which timer's labels they point
     * to.
     */
    private void changeToInactiveTimerUi(TextView tvBottom, TextView tvTop,
                                         ProgressBar progressBar, ToggleButton toggleButton, boolean isDriving, boolean isParking) {
        // Puts one timer into its stopped look: the bottom label reads 0 hours and 00 minutes in a
        // faded colour, the progress bar is empty, the toggle is unchecked, and the top label
        // shows the initial time in the same way as setInitialTime.
        this.tvTop = tvTop;
        this.tvBottom = tvBottom;
        this.tvBottom.setTextColor(getResources().getColor(R.color.white_alpha_30));
        this.tvBottom.setText("0" + getResources().getString(R.string.parkingTimer_hour_one_letter)
                + " 00" + getResources().getString(R.string.parkingTimer_minute_one_letter));
        progressBar.setProgress(0);
        toggleButton.setChecked(false);
        long millis = 0;
        if (isDriving) {
            millis = mDrivingTimeReminderEntity.getInitTime(getActivity());
        }
        if (isParking) {
            millis = mChronometerEntity.getInitTime();
        }
        int hours = (int) ((millis / (1000 * 60 * 60)) % 24);
        int minutes = (int) ((millis / (1000 * 60)) % 60);
        String text = "%d" + getResources().getString(R.string.parkingTimer_hour_one_letter) + " %02d"
                + getResources().getString(R.string.parkingTimer_minute_one_letter);
        text = String.format(text, hours, minutes);
        this.tvTop.setText(text);
    }

    /**
     * Shows the remaining time on a timer's bottom label and progress bar and writes it back to
     * the entity. The initTime argument is replaced by the entity's value, so progress is the
     * remaining share of the initial time: 1,800,000 ms left of 3,600,000 gives 50. A zero
     * duration leaves the bar at 0.
     */
    private void setRemainTime(long millis, long initTime, long duration, boolean isDriving,
                               boolean isParking) {
        if (isDriving) {
            initTime = mDrivingTimeReminderEntity.getInitTime(getActivity());
            mDrivingTimeReminderEntity.setRemainTime(millis);
            drivingTimerBottom.setText(formatTime(millis));
        }
        if (isParking) {
            initTime = mChronometerEntity.getInitTime();
            mChronometerEntity.setRemainTime(millis);
            parkingTimerBottom.setText(formatTime(millis));
        }
        int position = 0;
        if (duration != 0) {
            position = (int) ((100 * millis) / (initTime));
        }
        if (isDriving) {
            drivingTimerProgressBar.setProgress(position);
        }
        if (isParking) {
            parkingTimerProgressBar.setProgress(position);
        }
    }

    /**
     * The lookups run only when rootView exists, but the listeners below are set either way, so
     * this must run after onCreateView has inflated the layout.
     */
    private void inflateSenderDropDownViews() {
        if (rootView != null) {
            vMap = rootView.findViewById(R.id.llMap);
            vMail = rootView.findViewById(R.id.llMail);
            vSms = rootView.findViewById(R.id.llSms);
            vNote = rootView.findViewById(R.id.llNote);
            rlSenderItems = rootView.findViewById(R.id.rlSenderItems);
        }

        vMap.setOnClickListener(this);
        vMail.setOnClickListener(this);
        vSms.setOnClickListener(this);
        vNote.setOnClickListener(this);
        vMap.setSelected(false);

    }

    /**
     * Closes the drop-down if it is open. ivSender.setSelected gets isHidden before the flag
     * flips, so the button is deselected on hide and selected on show.
     */
    private void hideSpinner() {
        if (!isHidden) {
            rlSenderItems.setVisibility(View.GONE);
            vMap.setVisibility(View.GONE);
            vMail.setVisibility(View.GONE);
            vSms.setVisibility(View.GONE);
            vNote.setVisibility(View.GONE);
            ivSender.setSelected(isHidden);
            isHidden = true;
        }
    }

    private void showSpinner() {
        if (isHidden) {
            rlSenderItems.setVisibility(View.VISIBLE);
            vMap.setVisibility(View.VISIBLE);
            vMail.setVisibility(View.VISIBLE);
            vSms.setVisibility(View.VISIBLE);
            vNote.setVisibility(View.VISIBLE);
            ivSender.setSelected(isHidden);
            isHidden = false;
        }
    }

    /**
     * Lays out the top area for a connection state, switching between the battery wheel, the
     * advert and the map with its address bar, and picks the matching background for the top
     * container.
     */
    private void changeViewByState(boolean isConnect) {
        mProgressWheel.setVisibility(isConnect ? View.VISIBLE : View.GONE);
        if (isConnect) {
            FacebookUtils.sendMinikitConnected(mMainActivity);
        }

        // Connected shows neither advert nor map; disconnected shows the advert when unpaired and
        // the map when paired.
        flVideoLayout.setVisibility(!isConnect && !isPaired ? View.VISIBLE : View.GONE);

        map.setVisibility(!isConnect && isPaired ? View.VISIBLE : View.GONE);


        map.setOnClickListener(this);


        ViewGroup topGroup = (ViewGroup) rootView.findViewById(R.id.top_container);

        TypedValue typeValue = ThemeUtils.getThemeAttribute(getActivity(), R.attr.main_top_bg);


        // With the advert visible the container turns transparent, and the advert image is decoded
        // down-sampled toward 200 by 200 pixels into bitmapAdvertCache and advertDrawable;
        // otherwise the container takes the theme's main_top_bg resource. Either way the theme
        // attribute must be found.
        if (flVideoLayout.getVisibility() == View.VISIBLE) {
            if (typeValue != null) {

                topGroup.setBackgroundResource(android.R.color.transparent);
                bitmapAdvertCache = ThemeUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.image_video, 200, 200);
                advertDrawable = new BitmapDrawable(getResources(), bitmapAdvertCache);
                advert.setBackgroundDrawable(advertDrawable);
            }
        } else {
            if (typeValue != null) {
                topGroup.setBackgroundResource(typeValue.resourceId);
            }
        }

        if (vAddressBar != null) {
            vAddressBar.setVisibility(map.getVisibility());
            // A view that holds an animation is drawn even while GONE.
            if (map.getVisibility() == View.VISIBLE)
                changeAlphaWithOlderVersions(vAddressBar, 0.88f);
            else
                vAddressBar.clearAnimation();
        }

        // When the map is visible and the marker sits at latitude 0 and longitude 0, the preview
        // is centred again on mLocationEntity, as in initilizeMapView; this uses googleMap, which
        // is set once the map is ready.
        if (map.getVisibility() == View.VISIBLE && mMarker != null && mMarker.getPosition().latitude == 0
                && mMarker.getPosition().longitude == 0 && mLocationEntity != null) {

            LatLng latlngForMarker = new LatLng(mLocationEntity.getLatitude(), mLocationEntity.getLongtitude());

            new ConvertLocation(getActivity()) {
                @Override
                protected void onPreExecute() {
                    address.setText(R.string.loading_info);
                }

                @Override
                protected void onPostExecute(String result) {
                    if (result != null) {
                        mLocationEntity.setAddress(result);
                        address.setText(result);
                    } else {
                        address.setText("");
                    }
                }
            }.execute(mLocationEntity);

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlngForMarker,
                    mLocationEntity.isValid() ? MAP_ZOOM : 0));
            if (mMarker != null) {
                mMarker.remove();
            }
            if (mLocationEntity.isValid()) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latlngForMarker);
                markerOptions.icon(loadMapIcon());
                mMarker = googleMap.addMarker(markerOptions);
            }
        }
    }

    /**
     * The battery level comes from the activity's state map; if it isn't there yet, the activity
     * is asked to fetch it, and once the map holds it onStateChanged reaches checkState, which
     * calls this method again.
     */
    protected void initBatteryLevel() {
        if (mMainActivity.getStateMap().get(MinikitNeoService.MSG_GET_BATTERY_LEVEL) != null) {

            setBatterylevel((Integer) mMainActivity.getStateMap().get(MinikitNeoService.MSG_GET_BATTERY_LEVEL));

        } else {

            mMainActivity.getBatteryLevel();
        }
    }

    @Override
    public void onClick(View v) {
        if (!isClicked) {
            isClicked = true;

            // The Handler is created on the UI thread, where clicks arrive, and clears the
            // debounce flag after 100 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isClicked = false;
                }
            }, 100);
            // One listener serves the tabs, timers, drop-down items, map button and header button,
            // told apart by view id.
            switch (v.getId()) {
                case R.id.bMap:
                case R.id.mapView:
                    mMainActivity.startMapFragment();
                    break;
                case R.id.btn_send:
                    if (isHidden) {
                        showSpinner();
                    } else {
                        hideSpinner();
                    }
                    break;
                case R.id.llNote:
                    mMainActivity.startNoteFragment();
                    break;
                case R.id.llSms:
                    // Opens an sms: URI with the share text in the "sms_body" extra through a
                    // chooser; if starting it throws, a toast reports that no SMS app was found.
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.setData(Uri.parse("sms:"));
                        sendIntent.putExtra("sms_body", textForShare(false));
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.select_sms_app)));
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), R.string.no_sms_app, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.llMail:
                    try {
                        // A mailto: URI limits the choice to mail apps, and the body is the HTML
                        // share text converted with Html.fromHtml, so the map link shows as a word
                        // that can be tapped.
                        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject));
                        mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
                                textForShare(true)));
                        mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.select_email_app)));
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), R.string.no_email_app, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.llMap:
                    mMainActivity.startMapFragment();

                    break;
                case R.id.ibTabParking:
                    showParkingTab();
                    break;

                case R.id.ibTabDriving:
                    showDrivingTab();
                    break;


                case R.id.btn_parking_timer:

                    // Starting parking while driving runs asks first: the toggle is set back to
                    // unchecked, and confirming starts parking and stops driving by broadcast.
                    // Otherwise the click stops an active parking timer or starts an idle one. The
                    // broadcasts don't redraw anything here; mHandler does that on
                    // MSG_CHRONOMETER_ON_UI.
                    if (mChronometerEntity != null) {
                        if (!mChronometerEntity.isActive()
                                && mDrivingTimeReminderEntity.isActive()) {
                            ((ToggleButton) v).setChecked(false);
                            DialogUtils
                                    .showAlert(
                                            mMainActivity,
                                            getString(R.string.root_parking_time),
                                            getString(R.string.parkingTimer_driving_active_alert),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    sendStartParkingTimer();
                                                    sendStopDrivingTimer();
                                                    dialog.dismiss();
                                                }
                                            });
                        } else if (mChronometerEntity.isActive()) {
                            sendStopParkingTimer();
                        } else {
                            sendStartParkingTimer();
                        }
                    }
                    break;

                case R.id.btn_parking_timer_active:
                    mMainActivity.startTimePickerFragment(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.bDialogOk:
                                    break;
                            }
                        }
                    }, TimePickerFragment.TYPE_PARKING);
                    break;

                case R.id.btn_driving_timer:
                    // Mirror of the parking case; the alert-showing preference is set before the
                    // dialog opens and set back to false in its confirm handler.
                    if (mDrivingTimeReminderEntity != null) {
                        if (mChronometerEntity.isActive()
                                && !mDrivingTimeReminderEntity.isActive()) {
                            PrefUtils.setIsAlertShowing(mMainActivity, true);
                            ((ToggleButton) v).setChecked(false);
                            DialogUtils
                                    .showAlert(
                                            mMainActivity,
                                            getString(R.string.root_driving_time),
                                            getString(R.string.parkingTimer_parking_active_alert),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    sendStartDrivingTimer();
                                                    sendStopParkingTimer();
                                                    PrefUtils.setIsAlertShowing(mMainActivity, false);
                                                    dialog.dismiss();
                                                }

                                            });
                        } else if (mDrivingTimeReminderEntity.isActive()) {
                            sendStopDrivingTimer();
                        } else {
                            sendStartDrivingTimer();
                        }
                    }
                    break;

                case R.id.btn_driving_timer_active:
                    mMainActivity.startTimePickerFragment(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.bDialogOk:
                                    break;
                            }
                        }
                    }, TimePickerFragment.TYPE_DRIVING);
                    break;

                case R.id.bMainScreenAutoReply:
                    // Flips the stored auto-reply state; the toggle's own checked change has
                    // already redrawn the label through onAutoReplyCheckedChangeListener.
                    if (autoReplyEntity != null)
                        autoReplyEntity.setActive(autoReplyEntity.getActive() ? false : true);
                    break;
                case R.id.btn_header_right:
                    // Help opens only when a fragment tagged MainFragment.TAG is in the activity's
                    // fragment manager.
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
                    if (fragment != null) {
                        // Action button clicked
                        mMainActivity.startHelpFragment();
                    }

                    break;
                default:
                    break;
            }
        }
    }


    /**
     * The styleable index picks the tab attribute, whose resource id is read with -1 as the
     * fallback; the TypedArray is recycled once read, since it must be returned after use.
     */
    private void setTabBg(LinearLayout layout, int tab) {
        TypedArray a = getActivity().obtainStyledAttributes(R.styleable.tab);
        // геттер аттрибута, который указывает на действительный id ресурса,
        // который используется как background/src
        int res = a.getResourceId(tab, -1);
        a.recycle();
        llTabLayout.setBackgroundDrawable(getResources().getDrawable(res));

    }

    /**
     * Builds the share text: the template and a space; then, for a valid location, an HTML map
     * link for mail or the entity's description for SMS, followed by a space and the geocoded
     * address, or a full stop when there is none; for an invalid location, the lower-cased
     * "unknown" string and a full stop; then a space and the stored note. With address X and note
     * N, the SMS text is the template, the description, X and N, joined by spaces.
     */
    private String textForShare(boolean isMail) {

        StringBuilder mStringBuilder = new StringBuilder(getResources().getString(R.string.mail_template) + " ");

        if (mLocationEntity.isValid()) {
            if (isMail) {
                mStringBuilder.append(buildGoogleMapLink());
            } else {
                mStringBuilder.append(mLocationEntity.getDescription());
            }

            if (mLocationEntity.getAddress() != null) {
                mStringBuilder.append(" " + mLocationEntity.getAddress());
            } else
                mStringBuilder.append(".");

        } else {
            mStringBuilder.append(getResources().getString(R.string.unknown).toLowerCase(Locale.getDefault()) + ".");
        }
        String notes = PrefUtils.getNote(getActivity());
        mStringBuilder.append(" ").append(notes);
        return mStringBuilder.toString();
    }

    /**
     * Wraps the coordinates in an HTML link to a Google Maps query, at zoom 17 for a valid
     * location and 0 otherwise, with the "here" string as the link text.
     */
    private String buildGoogleMapLink() {
        StringBuilder mStringBuilder = new StringBuilder("<a href=\"http://maps.google.com/maps?q=");
        mStringBuilder.append(mLocationEntity.getLatitude()).append(",").append(mLocationEntity.getLongtitude())
                .append("&z=" + (mLocationEntity.isValid() ? "17" : "0") + "\" target=\"_blank\">")
                .append(getResources().getString(R.string.here)).append("</a>");
        return mStringBuilder.toString();
    }

    /**
     * Logs the change; the top area is laid out again with fresh pairing state only while the
     * service is bound, but the battery level and both timers are refreshed either way.
     */
    public void onConnectionStateChanged(boolean isConnected) {
        if (isConnected) {
            Log.i("connectDebug", "MainScreenFragment.onConnectionStateChanged_isconnected = true");
        } else {
            Log.e("connectDebug", "MainScreenFragment.onConnectionStateChanged_isconnected = false");
        }
        super.onConnectionStateChanged(isConnected);


        if (mMainActivity.getService() != null) {
            isPaired = PrefUtils.isParied(mMainActivity);
            changeViewByState(isConnected);
        }
        initBatteryLevel();
        reinitParkingTimerUi();
        reinitDrivingTimerUi();

    }

    /**
     * The battery level is shown as the wheel's progress.
     */
    private void setBatterylevel(int batterylevel) {
        mProgressWheel.setProgress(batterylevel);
    }

    @Override
    public void onStateChanged(SparseArray<Object> stateMap) {
        super.onStateChanged(stateMap);
        checkState(stateMap);
    }

    int prevBatteryLvl = 0;

    /**
     * Only the battery-level entry is acted on; this fragment ignores other state entries.
     */
    private void checkState(SparseArray<Object> stateMap) {
        if (stateMap.get(MinikitNeoService.MSG_GET_BATTERY_LEVEL) != null) {

            initBatteryLevel();

        }


    }

    /**
     * Settings can change pairing, so while the service is bound the pairing state is read again
     * and the top area redrawn for the current connection state.
     */
    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();
        if (mMainActivity.getService() != null) {
            isPaired = PrefUtils.isParied(mMainActivity);
            changeViewByState(mMainActivity.getConnectionState());
        }
    }

    private void sendInitParkingTime(long initTime) {
        sendCommand(MYNOS_CHRONOMETER_INIT, null, initTime, SEND_COMMAND_PARKING);
    }

    private void sendStartParkingTimer() {
        sendCommand(MYNOS_CHRONOMETER_ACTIVE, true, null, SEND_COMMAND_PARKING);
    }

    private void sendStopParkingTimer() {
        sendCommand(MYNOS_CHRONOMETER_ACTIVE, false, null, SEND_COMMAND_PARKING);
    }

    private void sendInitDrivingTimer(long initTime) {
        sendCommand(MYNOS_DRIVING_INIT, null, initTime, SEND_COMMAND_DRIVING);
    }

    private void sendStartDrivingTimer() {
        sendCommand(MYNOS_DRIVING_ACTIVE, true, null, SEND_COMMAND_DRIVING);
    }

    private void sendStopDrivingTimer() {
        sendCommand(MYNOS_DRIVING_ACTIVE, false, null, SEND_COMMAND_DRIVING);
    }

    /**
     * Sends one timer command as a broadcast: the kind picks the action, the command name goes in
     * "command", and a boolean or long extra is added only when that value is non-null. Start and
     * stop send true or false, and the init helpers send a long.
     */
    private void sendCommand(String command, Boolean booleanValue, Long longValue,
                             int drivingOrParking) {
        Intent intent = new Intent();
        if (drivingOrParking == SEND_COMMAND_DRIVING) {
            intent.setAction("com.elinext.android.parrot.mynos.driving_reminder");
        }
        if (drivingOrParking == SEND_COMMAND_PARKING) {
            intent.setAction("com.elinext.android.parrot.mynos.chronometer");
        }

        intent.putExtra("command", command);
        if (booleanValue != null) {
            intent.putExtra("mynos_bool", booleanValue);
        }
        if (longValue != null) {
            intent.putExtra("mynos_long", longValue);
        }
        getActivity().sendBroadcast(intent);
    }

    /**
     * Shows the parking timer, hides the driving one, sets the parking tab-strip background
     * through setTabBg, and dims the driving tab label to 0.3 alpha.
     */
    private void showParkingTab() {
        setTabBg(llTabLayout, R.styleable.tab_tab_parking_background);
        parkingView.setVisibility(View.VISIBLE);
        drivingView.setVisibility(View.GONE);
        changeAlphaWithOlderVersions(ibParkingTab, 1f);
        changeAlphaWithOlderVersions(ibDrivingTab, 0.3f);
    }

    private void showDrivingTab() {

        setTabBg(llTabLayout, R.styleable.tab_tab_driving_background);
        parkingView.setVisibility(View.GONE);
        drivingView.setVisibility(View.VISIBLE);
        changeAlphaWithOlderVersions(ibParkingTab, 0.3f);
        changeAlphaWithOlderVersions(ibDrivingTab, 1f);

    }

    /**
     * Turns a time into the bottom label text: the converter's colon becomes the hour letter and a
     * space, the minute letter is appended, and one leading zero is dropped. If the converter
     * returns 01:30, the result is 1, the hour letter, a space, 30 and the minute letter.
     */
    private String formatTime(long millis) {
        String res = ConverterUtils.convertMillisToTime(millis).replace(":",
                getResources().getString(R.string.parkingTimer_hour_one_letter) + " ");
        res += getResources().getString(R.string.parkingTimer_minute_one_letter);
        if (res.startsWith("0")) {
            res = res.subSequence(1, res.length()).toString();
        }
        return res;

    }

    /**
     * The pin image comes from the theme's map_pin attribute, so each theme can use its own pin;
     * the attribute must exist, since its value is used without a check.
     */
    private BitmapDescriptor loadMapIcon() {
        TypedValue value = ThemeUtils.getThemeAttribute(getActivity(), R.attr.map_pin);
        int mapPinRes = value.resourceId;
        return BitmapDescriptorFactory.fromResource(mapPinRes);
    }

    public void resumeMap() {
    }

    /**
     * Messages come from the service callback and only touch the UI while the fragment has a view.
     * MSG_BT_STATE_CHANGED refreshes the tab choice, MSG_CHRONOMETER_ON_UI the parking timer, and
     * MSG_DRIVING_TIME_REMINDER_ON_UI the driving timer.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MinikitNeoService.MSG_BT_STATE_CHANGED:
                    if (getView() != null) {
                        showTabWithActiveTimer();
                    }
                    break;
                case MinikitNeoService.MSG_CHRONOMETER_ON_UI:
                    if (getView() != null) {
                        reinitParkingTimerUi();
                    }
                    break;
                case MinikitNeoService.MSG_DRIVING_TIME_REMINDER_ON_UI:
                    if (getView() != null) {
                        reinitDrivingTimerUi();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Filled by changeViewByState while the advert is shown; each time it is shown a new bitmap is
     * decoded.
     */
    Drawable advertDrawable = null;
    Bitmap bitmapAdvertCache = null;

    /**
     * Reloads both entities from the service, then shows the driving tab when the driving timer is
     * active and the parking tab in every other case, including when both are idle. Without a
     * bound service, or if either entity is null, nothing changes.
     */
    protected void showTabWithActiveTimer() {
        if (mMainActivity != null && mMainActivity.getService() != null) {
            mDrivingTimeReminderEntity = mMainActivity.getService().getDrivingTimeReminderState();
            mChronometerEntity = mMainActivity.getService().getChronometerState();

            if (mDrivingTimeReminderEntity != null && mChronometerEntity != null) {
                if (mDrivingTimeReminderEntity.isActive()) {
                    showDrivingTab();
                } else if (mChronometerEntity.isActive()) {
                    showParkingTab();
                } else {
                    showParkingTab();
                }
            }
        }
    }
}
