/*
 * Runs the settings screen: it inflates the layout, binds every settings view to this fragment as
 * click listener, and reflects state read from the bound MinikitNeoService's SettingEntity,
 * ChronometerEntity and DrivingTimeReminderEntity. User taps go out along one of three paths:
 * calls on MainActivity, which change the device settings; broadcasts built by sendParkingCommand
 * and sendDrivingCommand; or writes through AutoReplyEntity. Eight header views each open or close
 * a body view, and at most one body is open at a time. The open group is kept in a static field,
 * so it survives the activity restart that a theme change triggers. onCreate must obtain the
 * activity before onCreateView uses it, and onResume registers mHandler with the service while
 * onPause unregisters it.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.entries.AutoReplyEntity;
import com.renrinix.minikitneo2.android.entries.ChronometerEntity;
import com.renrinix.minikitneo2.android.entries.DrivingTimeReminderEntity;
import com.renrinix.minikitneo2.android.entries.SettingEntity;
import com.renrinix.minikitneo2.android.service.MinikitNeoService;
import com.renrinix.minikitneo2.android.ui.AnimationHelper;
import com.renrinix.minikitneo2.android.ui.ParrotSubgroupTextView;
import com.renrinix.minikitneo2.android.ui.ParrotTextView;
import com.renrinix.minikitneo2.android.ui.TimedButton;
import com.renrinix.minikitneo2.android.utils.DialogUtils;
import com.renrinix.minikitneo2.android.utils.PrefUtils;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

import java.util.Locale;

/**
 * This is the settings screen of application. Settings for dashboard and
 * MiniKit settings are located here.
 */
public class SettingsFragment extends BaseStateFragment implements
		View.OnClickListener, View.OnTouchListener {

	// /////////////////////////////////////////////////////////////////////////
	// CONSTANTS & ENUM
	// /////////////////////////////////////////////////////////////////////////
	public static final String TAG = SettingsFragment.class.getSimpleName();
	/**
	 * Group keys used by handleExpandableGroups, getGroupView and getExpandableView. The values
	 * are only keys. Each maps to one header and one body, and all must stay distinct and
	 * different from -1, which means no group is open.
	 */
	private static final int GROUP1 = 4;
	private static final int GROUP2 = 5;
	private static final int GROUP3 = 6;
	private static final int GROUP4 = 7;
	private static final int GROUP5 = 3;
	private static final int GROUP6 = 8;
	private static final int GROUP7 = 2;
	private static final int GROUP8 = 1;

	/**
	 * Static, so the open group outlives this fragment instance. When changeTheme finishes and
	 * relaunches the activity, setTheme in the new instance reads this value and reopens the same
	 * group.
	 */
	private static int openedPosition = -1;

	// //////////////////////////////////////////////////////////////////////////
	// FIELDS
	// /////////////////////////////////////////////////////////////////////////

	private View rootView;

	/**
	 * Set in onCreate by casting the host activity, so the fragment works only inside
	 * MainActivity. Most click handlers and the lifecycle methods dereference it.
	 */
	private MainActivity mMainActivity;

	private TextView tvAutoReplyGroup;
	private TextView tvThemeGroup;
	private TextView tvDrivingTimerGroup;
	private TextView tvParkingTimerGroup;
	private TextView tvItemThemeAutomatic;
	private TextView tvItemThemeDefault;
	private TextView tvItemThemeBlack;
	private View tvItemThemeBlue;
	private View tvItemThemeGreen;
	private TextView tvItemThemeRed;
	private ParrotSubgroupTextView itemPhone;

	private ParrotSubgroupTextView itemMinikit;

	private TextView group2;

	private ParrotSubgroupTextView itemIncomingCall;

	private ParrotSubgroupTextView itemOutgoingCall;

	private TextView group3;
	private TextView tvSetTimeParking;
	private TextView tvSetTimeDriving;
	private ParrotSubgroupTextView itemActive;

	private ParrotSubgroupTextView itemPrimaryPhone;

	private ParrotSubgroupTextView itemSecondaryPhone;

	private TextView group4;

	private View btnWelcomePlay;

	private View btnWelcomeRecord;

	private View btnWelcomeReset;

	private View btnShutOffPlay;

	private View btnShutOffRecord;

	private View btnShutOffReset;

	private ParrotTextView tvParkingDuration;
	private ParrotTextView tvDrivingDuration;
	private View vParkingTimerGroupView;
	private View vDrivingTimerGroupView;
	private TextView tvParkingSetBeforeValue;
	private TextView tvDrivingSetBeforeValue;
	private View vThemeGroupView;

	/**
	 * Starts as true and is overwritten by updateUi from the SettingEntity. It decides which of
	 * itemMinikit or itemPhone shows as selected, and whether tapping either one asks the activity
	 * to switch modes.
	 */
	private boolean isVoiceRecognitionFromMinikit = true;
	/**
	 * While true, onClick ignores every tap. The record-started message sets it. The
	 * record-finished message or tellSettingsFragmentThatRecordStopped clears it.
	 */
	private boolean isRecording;
	/**
	 * Stays null until updateUiFromServiceEntities runs with a bound service. The magic-word, HFP
	 * and secondary-phone click cases read it.
	 */
	private SettingEntity mSets;
	/**
	 * Stops a second battery alert from opening on top of the first. Both the confirm callback and
	 * the dismiss callback reset it.
	 */
	private boolean isAlreadyShowing = false;
	/**
	 * When updateUi finds this non-null, it marks the device paired, dismisses the dialog, clears
	 * the field and finishes the activity.
	 */
	private DialogInterface mDialog;
	private boolean dualModeStateChanging = false;
	/**
	 * The field initializer is replaced by the activity's shared state map in onCreateView, and
	 * again on every onStateChanged.
	 */
	private SparseArray<Object> settings = new SparseArray<Object>();
	private ScrollView scrollView;
	private AutoReplyEntity autoReplyEntity;
	private View vAutoReplyGroupView;
	private ChronometerEntity mParkingTimeReminderEntity;
	private DrivingTimeReminderEntity mDrivingTimeReminderEntity;
	private TextView group1;
	private View group1View;
	private View group2View;
	private View group3View;
	private View group4View;
	private RelativeLayout tvItemParkingDuration;
	private RelativeLayout tvItemParkingSetBefore;
	private ParrotSubgroupTextView tvItemParkingStopAuto;
	private RelativeLayout tvItemDrivingDuration;
	private RelativeLayout tvItemDrivingSetBefore;
	private ParrotSubgroupTextView tvItemDrivingStartAuto;
	private ParrotSubgroupTextView tvItemAutoReplySms;
	private ParrotSubgroupTextView tvItemAutoReplyCall;
	private ParrotSubgroupTextView tvItemAutoReplyActivate;
	private TextView tvItemAutoReplyEditMessage;
	/**
	 * This container is visible only while a connection is reported. onCreateView sets its first
	 * visibility, and setIsConnected updates it afterwards.
	 */
	private View vIfConnected;
	/**
	 * Set by the record taps so MSG_SOUND_CUSTOMIZATION_RECORD_STARTED knows which button to spin;
	 * each is cleared once used.
	 */
	protected boolean isTurnOn;
	protected boolean isTurnOff;
	/**
	 * Kept so that a value passed to setIsConnected before the view exists is still applied when
	 * onCreateView runs.
	 */
	private boolean isConnected = false;
	private ImageButton btnHeaderRight;
	/**
	 * Debounce flag. Each accepted click sets it, and a runnable posted 100 ms later clears it, so
	 * a second tap within 100 ms is dropped.
	 */
	private boolean isClicked;

	// /////////////////////////////////////////////////////////////////////////
	// SETTERS/GETTERS
	// /////////////////////////////////////////////////////////////////////////

	public void setIsConnected(boolean isConnected) {
		// The flag is always stored. The view changes only once rootView exists, which happens at
		// the end of onCreateView. A call made earlier is applied there.
		this.isConnected = isConnected;
		if (rootView != null
				&& rootView.findViewById(R.id.setting_group_if_connected) != null) {
			if (isConnected) {
				vIfConnected.setVisibility(View.VISIBLE);
			} else {
				vIfConnected.setVisibility(View.GONE);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// OVERRIDDEN METHODS
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onCreateView, which reads mMainActivity for the state map.
		mMainActivity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_settings, container,
				false);
		// Lets onTouch consume multi-pointer touches that reach the root view.
		rootView.setOnTouchListener(this);
		initHeader(rootView, R.string.settings_title);
		tvParkingDuration = (ParrotTextView) rootView
				.findViewById(R.id.setting_parking_duration_text_right);
		tvDrivingDuration = (ParrotTextView) rootView
				.findViewById(R.id.setting_driving_duration_text_right);
		btnHeaderRight = (ImageButton) rootView.findViewById(R.id.btn_header_right);
		btnHeaderRight.setOnClickListener(this);
		// Must come before setTheme and refreshAutoReplyUi, because both use the item views that
		// initSettings looks up.
		initSettings(rootView);
		settings = mMainActivity.getStateMap();
		autoReplyEntity = new AutoReplyEntity(getActivity());
		// Selects the current theme item and may post the reopening of a group that was open
		// before a theme restart.
		setTheme();
		vIfConnected = rootView.findViewById(R.id.setting_group_if_connected);
		// Applies any connection state that setIsConnected stored before the view existed.
		vIfConnected.setVisibility(isConnected ? View.VISIBLE : View.GONE);
		this.rootView = rootView;
		getParentFragment().getChildFragmentManager().getFragments();
		return rootView;

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Every time the page becomes visible, the auto-reply toggles are read again from
		// AutoReplyEntity so they match the stored values.
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			refreshAutoReplyUi();
		}
	}

	/**
	 * Clears the theme-restart flag, reopens the group remembered in openedPosition, and marks the
	 * current theme's item as selected. There is no default case, so an unknown theme value leaves
	 * all six items unselected.
	 */
	private void setTheme() {
		if (ThemeUtils.getIsThemeRestarting(getActivity())) {
			// Consumes the flag that changeTheme set before it relaunched the activity.
			ThemeUtils.setIsThemeRestarting(getActivity(), false);
		}
		if (openedPosition != -1) {
			final int positionToOpen = openedPosition;
			// Resetting to -1 before the posted call makes handleExpandableGroups see no open
			// group, so it expands the stored one instead of collapsing it. Example: theme group
			// (6) was open, so positionToOpen is 6, openedPosition becomes -1, and the later call
			// expands only the theme body.
			openedPosition = -1;
			(new Handler()).post(new Runnable() {

				@Override
				public void run() {
					handleExpandableGroups(positionToOpen);
				}
			});
		}
		switch (ThemeUtils.getTheme(getActivity())) {
		case ThemeUtils.THEME_AUTOMATIC:
			tvItemThemeAutomatic.setSelected(true);
			break;
		case ThemeUtils.THEME_DEFAULT:
			tvItemThemeDefault.setSelected(true);
			break;
		case ThemeUtils.THEME_BLACK:
			tvItemThemeBlack.setSelected(true);
			break;
		case ThemeUtils.THEME_BLUE:
			tvItemThemeBlue.setSelected(true);
			break;
		case ThemeUtils.THEME_GREEN:
			tvItemThemeGreen.setSelected(true);
			break;
		case ThemeUtils.THEME_RED:
			tvItemThemeRed.setSelected(true);
			break;
		}

	}

	/**
	 * Shows the three stored flags. The SMS and call items are disabled whenever auto reply is
	 * inactive, but they still show their stored selection.
	 */
	public void refreshAutoReplyUi() {
		tvItemAutoReplySms.setCustomSelected(autoReplyEntity.getReplySms());
		tvItemAutoReplyCall.setCustomSelected(autoReplyEntity.getReplyCalls());
		tvItemAutoReplyActivate.setCustomSelected(autoReplyEntity.getActive());
		tvItemAutoReplySms.setEnabled(autoReplyEntity.getActive());
		tvItemAutoReplyCall.setEnabled(autoReplyEntity.getActive());
	}

	/**
	 * Looks up every settings view and registers this fragment as its click listener. Each id
	 * listed in onClick needs its listener set here, or taps on it do nothing.
	 */
	private void initSettings(View rootView) {
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
		tvParkingSetBeforeValue = (TextView) rootView
				.findViewById(R.id.setting_parking_set_before_value);
		tvDrivingSetBeforeValue = (TextView) rootView
				.findViewById(R.id.setting_driving_set_before_value);
		tvParkingSetBeforeValue.setOnClickListener(this);
		tvDrivingSetBeforeValue.setOnClickListener(this);
		tvSetTimeParking = (TextView) rootView
				.findViewById(R.id.tvSetTimeParking);
		tvSetTimeDriving = (TextView) rootView
				.findViewById(R.id.tvSetTimeDriving);
		tvSetTimeDriving.setOnClickListener(this);
		tvSetTimeParking.setOnClickListener(this);

		tvParkingTimerGroup = (TextView) rootView
				.findViewById(R.id.setting_group_parking_parent);
		vParkingTimerGroupView = rootView
				.findViewById(R.id.setting_group_parking);
		tvItemParkingDuration = (RelativeLayout) rootView
				.findViewById(R.id.setting_parking_duration);
		tvItemParkingDuration.setOnClickListener(this);
		tvItemParkingSetBefore = (RelativeLayout) rootView
				.findViewById(R.id.setting_parking_set_before);
		tvItemParkingSetBefore.setOnClickListener(this);
		tvItemParkingStopAuto = (ParrotSubgroupTextView) rootView
				.findViewById(R.id.setting_parking_stop_auto);
		tvItemParkingStopAuto.setOnClickListener(this);
		// For the Russian default language, the auto-stop item gets line spacing reduced by 10
		// pixels, with the multiplier left at 1.
		if(Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("RU")){
			tvItemParkingStopAuto.setLineSpacing(-10, 1);
		}
		

		tvDrivingTimerGroup = (TextView) rootView
				.findViewById(R.id.setting_group_driving_parent);
		vDrivingTimerGroupView = rootView
				.findViewById(R.id.setting_group_driving);
		tvItemDrivingDuration = (RelativeLayout) rootView
				.findViewById(R.id.setting_driving_duration);
		tvItemDrivingDuration.setOnClickListener(this);
		tvItemDrivingSetBefore = (RelativeLayout) rootView
				.findViewById(R.id.setting_driving_set_before);
		tvItemDrivingSetBefore.setOnClickListener(this);
		tvItemDrivingStartAuto = (ParrotSubgroupTextView) rootView
				.findViewById(R.id.setting_driving_start_auto);
		tvItemDrivingStartAuto.setOnClickListener(this);

		tvAutoReplyGroup = (TextView) rootView
				.findViewById(R.id.setting_group_auto_reply_parent);
		vAutoReplyGroupView = rootView
				.findViewById(R.id.setting_group_auto_reply);
		tvItemAutoReplyActivate = (ParrotSubgroupTextView) rootView
				.findViewById(R.id.setting_activate);
		tvItemAutoReplyActivate.setOnClickListener(this);
		tvItemAutoReplyCall = (ParrotSubgroupTextView) rootView
				.findViewById(R.id.setting_call_reply);
		tvItemAutoReplyCall.setOnClickListener(this);
		tvItemAutoReplySms = (ParrotSubgroupTextView) rootView
				.findViewById(R.id.setting_sms_reply);
		tvItemAutoReplySms.setOnClickListener(this);
		tvItemAutoReplyEditMessage = (TextView) rootView
				.findViewById(R.id.setting_edit_message);
		tvItemAutoReplyEditMessage.setOnClickListener(this);

		tvThemeGroup = (TextView) rootView
				.findViewById(R.id.setting_group_theme_parent);
		vThemeGroupView = rootView.findViewById(R.id.setting_group_theme);
		tvItemThemeAutomatic = (TextView) rootView
				.findViewById(R.id.setting_automatic);
		tvItemThemeAutomatic.setOnClickListener(this);
		tvItemThemeDefault = (TextView) rootView
				.findViewById(R.id.setting_default);
		tvItemThemeDefault.setOnClickListener(this);
		tvItemThemeBlack = (TextView) rootView.findViewById(R.id.setting_black);
		tvItemThemeBlack.setOnClickListener(this);
		// The blue and green theme items are held as plain View. Only setSelected and
		// setOnClickListener are used on them.
		tvItemThemeBlue = rootView.findViewById(R.id.setting_blue);
		tvItemThemeBlue.setOnClickListener(this);
		tvItemThemeGreen = rootView.findViewById(R.id.setting_green);
		tvItemThemeGreen.setOnClickListener(this);
		tvItemThemeRed = (TextView) rootView.findViewById(R.id.setting_red);
		tvItemThemeRed.setOnClickListener(this);

		group1 = (TextView) rootView.findViewById(R.id.setting_group_1_parent);
		group1View = rootView.findViewById(R.id.setting_group_1);
		itemPhone = (ParrotSubgroupTextView) rootView
				.findViewById(R.id.setting_phone);
		itemMinikit = (ParrotSubgroupTextView) rootView
				.findViewById(R.id.setting_minikit);

		group2 = (TextView) rootView.findViewById(R.id.setting_group_2_parent);
		group2View = rootView.findViewById(R.id.setting_group_2);
		itemIncomingCall = (ParrotSubgroupTextView) rootView
				.findViewById(R.id.setting_incoming_call);
		itemOutgoingCall = (ParrotSubgroupTextView) rootView
				.findViewById(R.id.setting_outgoing_call);

		group3 = (TextView) rootView.findViewById(R.id.setting_group_3_parent);
		group3View = rootView.findViewById(R.id.setting_group_3);
		itemActive = (ParrotSubgroupTextView) rootView
				.findViewById(R.id.setting_active);
		itemPrimaryPhone = (ParrotSubgroupTextView) rootView
				.findViewById(R.id.setting_phone_primary);
		itemSecondaryPhone = (ParrotSubgroupTextView) rootView
				.findViewById(R.id.setting_phone_secondary);

		group4 = (TextView) rootView.findViewById(R.id.setting_group_4_parent);
		group4View = rootView.findViewById(R.id.setting_group_4);

		// The two record buttons are later cast to TimedButton in mHandler, so the layout must
		// supply that type for them.
		btnWelcomePlay = rootView.findViewById(R.id.welcome_play);
		btnWelcomeRecord = rootView.findViewById(R.id.welcome_record);
		btnWelcomeReset = rootView.findViewById(R.id.welcome_reset);
		btnShutOffPlay = rootView.findViewById(R.id.shut_off_play);
		btnShutOffRecord = rootView.findViewById(R.id.shut_off_record);
		btnShutOffReset = rootView.findViewById(R.id.shut_off_reset);

		tvParkingTimerGroup.setOnClickListener(this);
		tvDrivingTimerGroup.setOnClickListener(this);
		tvAutoReplyGroup.setOnClickListener(this);
		tvThemeGroup.setOnClickListener(this);
		group1.setOnClickListener(this);
		itemPhone.setOnClickListener(this);
		itemMinikit.setOnClickListener(this);
		group2.setOnClickListener(this);
		itemIncomingCall.setOnClickListener(this);
		itemOutgoingCall.setOnClickListener(this);
		group3.setOnClickListener(this);
		itemActive.setOnClickListener(this);
		itemPrimaryPhone.setOnClickListener(this);
		itemSecondaryPhone.setOnClickListener(this);
		group4.setOnClickListener(this);
		btnWelcomePlay.setOnClickListener(this);
		btnWelcomeRecord.setOnClickListener(this);
		btnWelcomeReset.setOnClickListener(this);
		btnShutOffPlay.setOnClickListener(this);
		btnShutOffRecord.setOnClickListener(this);
		btnShutOffReset.setOnClickListener(this);

	}

	/**
	 * The primary and secondary items always show opposite selections. Both are disabled while HFP
	 * is inactive.
	 */
	private void updateDualMode(SettingEntity settingsEntity) {

		itemActive.setCustomSelected(settingsEntity.isHFP_Active());
		if (settingsEntity.isHFP_Active()) {
			itemPrimaryPhone.setCustomSelected(settingsEntity.isPrimaryPhone());
			itemSecondaryPhone.setCustomSelected(settingsEntity
					.isPrimaryPhone() ? false : true);
		} else {
			itemPrimaryPhone.setCustomSelected(settingsEntity.isPrimaryPhone());
			itemSecondaryPhone.setCustomSelected(settingsEntity
					.isPrimaryPhone() ? false : true);
		}
		itemPrimaryPhone.setCustomEnabled(settingsEntity.isHFP_Active());
		itemSecondaryPhone.setEnabled(settingsEntity.isHFP_Active());

	}

	/**
	 * Copies the incoming and outgoing magic-word flags onto their items.
	 */
	private void updateMagicWords(SettingEntity settingsEntity) {
		itemIncomingCall
				.setCustomSelected(settingsEntity.isMagicWordsIncomingCall());
		itemOutgoingCall
				.setCustomSelected(settingsEntity.isMagicWordsOutgoingCall());

	}

	/**
	 * Exactly one of the two voice-recognition items is selected at any time.
	 */
	private void updateVoiceRecognition() {
		itemMinikit.setCustomSelected(isVoiceRecognitionFromMinikit);
		itemPhone.setCustomSelected(!isVoiceRecognitionFromMinikit);
	}

	@Override
	public void onClick(View v) {
		// Drops the tap while a recording runs or within 100 ms of the previous accepted tap.
		if (isClicked || isRecording) {
			return;
		}
		isClicked = true;
		Handler handler = new Handler();
		final Runnable r = new Runnable() {

			public void run() {
				isClicked = false;
			}
		};

		// Runs on the handler of the thread handling the click, so the flag clears 100 ms later on
		// that same thread.
		handler.postDelayed(r, 100);

		switch (v.getId()) {

		case R.id.setting_group_parking_parent:
			handleExpandableGroups(GROUP8);
			break;

		// All four parking views open the same time picker with the parking type. The driving
		// views below open it with the driving type.
		case R.id.tvSetTimeParking:
		case R.id.setting_parking_duration:
		case R.id.setting_parking_set_before:
		case R.id.setting_parking_set_before_value:

			mMainActivity.startTimePickerFragment(onOkClickListener,
					TimePickerFragment.TYPE_PARKING);
			break;

		case R.id.setting_parking_stop_auto:
			// The view is updated first, from the negated current value. The entity then stores
			// that negation, and setAutomaticStop receives the negation of the newly stored value.
			// Example: stored false leads to the item selected, true stored, and false sent.
			tvItemParkingStopAuto.setCustomSelected(!mParkingTimeReminderEntity
					.isStopNeeded(mMainActivity));
			mParkingTimeReminderEntity.setStopNeeded(
					mMainActivity,
					!mParkingTimeReminderEntity.isStopNeeded(mMainActivity));
			setAutomaticStop(mParkingTimeReminderEntity
					.isStopNeeded(mMainActivity) ? false : true);
			break;

		case R.id.setting_group_driving_parent:
			handleExpandableGroups(GROUP7);
			break;

		case R.id.tvSetTimeDriving:
		case R.id.setting_driving_duration:
		case R.id.setting_driving_set_before:
		case R.id.setting_driving_set_before_value:
			mMainActivity.startTimePickerFragment(onOkClickListener,
					TimePickerFragment.TYPE_DRIVING);

			break;

		case R.id.setting_driving_start_auto:
			// Flips the stored auto-start flag, mirrors it on the item, and broadcasts the newly
			// stored value.
			tvItemDrivingStartAuto
					.setCustomSelected(!mDrivingTimeReminderEntity
							.isDrivingAutoStartNeeded(mMainActivity));
			mDrivingTimeReminderEntity.setDrivingAutoStartNeeded(
					mDrivingTimeReminderEntity
							.isDrivingAutoStartNeeded(mMainActivity) ? false
							: true, mMainActivity);
			setAutoreconnectDrivintTimer(mDrivingTimeReminderEntity
					.isDrivingAutoStartNeeded(mMainActivity));
			break;

		case R.id.setting_group_auto_reply_parent:
			// Rereads the stored flags before the group opens, so the toggles are current when
			// they come into view.
			refreshAutoReplyUi();
			handleExpandableGroups(GROUP5);
			break;

		case R.id.setting_activate:
			// Each of these three toggles flips one stored flag and then refreshes. Turning
			// activate off disables the SMS and call items through refreshAutoReplyUi.
			autoReplyEntity
					.setActive(autoReplyEntity.getActive() ? false : true);
			refreshAutoReplyUi();
			break;
		case R.id.setting_call_reply:
			autoReplyEntity
					.setReplyCalls(autoReplyEntity.getReplyCalls() ? false
							: true);
			refreshAutoReplyUi();
			break;

		case R.id.setting_sms_reply:
			autoReplyEntity
					.setReplySms(autoReplyEntity.getReplySms() ? false : true);
			refreshAutoReplyUi();
			break;
		case R.id.setting_edit_message:
			mMainActivity.startSMSAutoReplyFragment();
			break;

		case R.id.setting_group_1_parent:
			handleExpandableGroups(GROUP1);
			break;

		case R.id.setting_minikit:
			// Only asks the activity when the mode differs. The local flag and the selection are
			// left as they are and follow the next updateUi.
			if (!isVoiceRecognitionFromMinikit) {
				mMainActivity.changeVoiceRecognitionMode(true);
			}
			break;

		case R.id.setting_phone:
			if (isVoiceRecognitionFromMinikit) {
				mMainActivity.changeVoiceRecognitionMode(false);
			}
			break;

		case R.id.setting_group_2_parent:
			handleExpandableGroups(GROUP2);
			break;

		case R.id.setting_incoming_call:

			// Requests the opposite of the current incoming flag. The item changes once settings
			// are refreshed.
			mMainActivity.changeIncallMagicwords(
					mSets.isMagicWordsIncomingCall() ? false : true);

			break;

		case R.id.setting_outgoing_call:

			// Enabling outgoing magic words requires confirming the battery alert first. When the
			// flag is already true, the else branch requests false directly.
			if (!mSets.isMagicWordsOutgoingCall()) {

				if (!isAlreadyShowing) {
					DialogUtils.showSettingsBatteryAlert(getActivity(),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mMainActivity.changeOutcallMagicwords(true);
									dialog.dismiss();
									isAlreadyShowing = false;
								}
							}).setDismissCallBack(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							isAlreadyShowing = false;
						}
					});

					isAlreadyShowing = true;
				}

			} else {
				mMainActivity
						.changeOutcallMagicwords(mSets
								.isMagicWordsOutgoingCall() ? false : true);
			}

			break;

		case R.id.setting_group_3_parent:
			handleExpandableGroups(GROUP3);
			break;
		case R.id.setting_active:
			// Marks that an HFP notification is awaited. MSG_HFP_NOTIF_RECEIVED in mHandler shows
			// the wait dialog only while this flag is set.
			mMainActivity.setHFPState(mSets.isHFP_Active() ? false:true);
			// Waiting is marked only if it is not already set. onResume, MSG_HFP_NOTIF_RECEIVED
			// and MSG_HFP_STATE clear it.
			if (!PrefUtils.getIsHFPWaitingForNotify(mMainActivity)) {
				PrefUtils.setIsHFPWaitingForNotify(mMainActivity, true);
			}
			break;

		case R.id.setting_phone_secondary:
			// With a known primary name and a secondary name equal to the unknown string, the tap
			// does nothing. Otherwise a warning appears, but only while HFP is active. Confirming
			// it makes the secondary phone the main one, marks the device paired and finishes the
			// activity.
			String phoneName = mSets.getPrimaryPhonenName();
			if (phoneName != null) {
				if (mSets.getSecondaryPhonenName().equals(
						getString(R.string.unknown))) {
					break;
				}
			}

			if (mSets.isHFP_Active()) {
				DialogUtils.showAlert(getActivity(),
						getString(R.string.dialog_warning),
						getString(R.string.exit_massage),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mMainActivity.setMainPhone(false);
								mDialog = dialog;
								PrefUtils.setIsParied(getActivity(), true);
								mDialog.dismiss();
								mDialog = null;
								mMainActivity.finish();

							}
						});
			}
			break;

		case R.id.setting_group_4_parent:
			handleExpandableGroups(GROUP4);
			break;

		case R.id.welcome_play:
			mMainActivity.playTurnOn();
			break;

		case R.id.welcome_record:
			// Records which record button was tapped, so the record-started message spins the
			// right one. The play and reset taps go straight to the activity.
			isTurnOn = true;
			mMainActivity.recordTurnOn();
			break;

		case R.id.welcome_reset:
			mMainActivity.resetTurnOn();

			break;

		case R.id.shut_off_play:
			mMainActivity.playTurnOff();

			break;

		case R.id.shut_off_record:
			isTurnOff = true;
			mMainActivity.recordTurnOff();

			break;

		case R.id.shut_off_reset:
			mMainActivity.resetTurnOff();

			break;

		case R.id.setting_group_theme_parent:
			handleExpandableGroups(GROUP6);
			break;

		case R.id.setting_automatic:
			changeTheme(ThemeUtils.THEME_AUTOMATIC);
			break;

		case R.id.setting_default:
			changeTheme(ThemeUtils.THEME_DEFAULT);
			break;

		case R.id.setting_black:
			changeTheme(ThemeUtils.THEME_BLACK);
			break;
		case R.id.setting_blue:
			changeTheme(ThemeUtils.THEME_BLUE);
			break;
		case R.id.setting_green:
			changeTheme(ThemeUtils.THEME_GREEN);
			break;
		case R.id.setting_red:
			changeTheme(ThemeUtils.THEME_RED);
			break;
		case R.id.btn_header_right:
			// Help opens only when MainFragment is found by its tag.
			Fragment mainFragment = getActivity().getSupportFragmentManager()
			.findFragmentByTag(MainFragment.TAG);
			if( mainFragment != null) {
				mMainActivity.startHelpFragment();
			} 
			break;
		}

	}

	/**
	 * Does nothing when the theme is unchanged. Otherwise it stores the theme, sets the restart
	 * flag, finishes the activity and starts a new MainActivity with CLEAR_TOP and NEW_TASK.
	 * setTheme in the new instance clears the flag and reopens the static openedPosition group.
	 */
	private void changeTheme(int newTheme) {
		if (ThemeUtils.getTheme(getActivity()) != newTheme) {
			PrefUtils.setTheme(getActivity(), newTheme);
			ThemeUtils.setIsThemeRestarting(getActivity(), true);
			getActivity().finish();
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

	}

	/**
	 * Enables or disables all six jingle buttons together. They are disabled while a recording
	 * runs.
	 */
	private void updateJingeBtnsByState(boolean state) {
		btnWelcomePlay.setEnabled(state);
		btnWelcomeRecord.setEnabled(state);
		btnWelcomeReset.setEnabled(state);
		btnShutOffPlay.setEnabled(state);
		btnShutOffRecord.setEnabled(state);
		btnShutOffReset.setEnabled(state);
	}

	/**
	 * Keeps the groups in accordion style. Tapping the open group closes it and sets
	 * openedPosition to -1. Tapping another group closes the open one and opens the tapped one.
	 * Example: with 6 open, selecting 6 collapses theme and leaves -1. With 6 open, selecting 1
	 * collapses theme, expands parking and stores 1.
	 */
	private void handleExpandableGroups(final int selectedPosition) {
		int tempOpenedPos = openedPosition;

		View collapsingHeader = null;
		View collapsingView = null;
		View expandingHeader = null;
		View expandingView = null;

		// With openedPosition at -1, both lookups return null, so nothing collapses.
		collapsingHeader = getGroupView(openedPosition);
		collapsingView = getExpandableView(openedPosition);

		// When the tapped group is already open, no expanding views are looked up, so the
		// animation only collapses.
		if (selectedPosition != openedPosition) {
			expandingHeader = getGroupView(selectedPosition);
			expandingView = getExpandableView(selectedPosition);
		}

		/**
		 * Selected position is not null and opened position not -1, mean's
		 * nothing selected now
		 */
		if (collapsingHeader != null && collapsingView != null) {
			collapsingHeader.setSelected(false);
			tempOpenedPos = -1;
		}
		if (expandingHeader != null && expandingView != null
				&& selectedPosition != openedPosition) {
			expandingHeader.setSelected(true);
			tempOpenedPos = selectedPosition;
		}
		// The static position is updated before the animation starts, so the next tap sees the new
		// state at once.
		openedPosition = tempOpenedPos;
		AnimationHelper.animateExpandCollapse(collapsingView, expandingView,
				scrollView, expandingHeader);
	}

	/**
	 * Returns the header for a group key, or null for -1 or any value not listed.
	 */
	private View getGroupView(int position) {
		View groupView = null;
		switch (position) {
		case GROUP1:
			groupView = group1;
			break;
		case GROUP2:
			groupView = group2;
			break;
		case GROUP3:
			groupView = group3;
			break;
		case GROUP4:
			groupView = group4;
			break;
		case GROUP5:
			groupView = tvAutoReplyGroup;
			break;
		case GROUP6:
			groupView = tvThemeGroup;
			break;
		case GROUP7:
			groupView = tvDrivingTimerGroup;
			break;
		case GROUP8:
			groupView = tvParkingTimerGroup;
			break;
		default:
			break;
		}
		return groupView;
	}

	/**
	 * Returns the body for a group key, or null for -1 or any value not listed. Each key pairs
	 * with the header from getGroupView.
	 */
	private View getExpandableView(int position) {
		View expandableView = null;
		switch (position) {
		case GROUP1:
			expandableView = group1View;
			break;
		case GROUP2:
			expandableView = group2View;
			break;
		case GROUP3:
			expandableView = group3View;
			break;
		case GROUP4:
			expandableView = group4View;
			break;
		case GROUP5:
			expandableView = vAutoReplyGroupView;
			break;
		case GROUP6:
			expandableView = vThemeGroupView;
			break;
		case GROUP7:
			expandableView = vDrivingTimerGroupView;
			break;
		case GROUP8:
			expandableView = vParkingTimerGroupView;
			break;
		default:
			break;
		}
		return expandableView;
	}

	@Override
	public void onStateChanged(SparseArray<Object> stateMap) {
		super.onStateChanged(stateMap);
		// Replaces the cached map with the new one and redraws the views from the service
		// entities.
		settings = stateMap;
		updateUiFromServiceEntities();
	}

	/**
	 * Called from outside when a recording ends. The MSG_SOUND_CUSTOMIZATION_RECORD_FINISHED case
	 * only clears the flag, so the buttons are re-enabled here.
	 */
	public void tellSettingsFragmentThatRecordStopped() {
		isRecording = false;
		updateJingeBtnsByState(true);

	}

	@Override
	public void onSettingsChanged() {
		super.onSettingsChanged();
		updateUiFromServiceEntities();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears a stale HFP waiting flag left over from before the pause.
		PrefUtils.setIsHFPWaitingForNotify(mMainActivity, false);
		// The listener covers a service that binds after resume. The direct registration covers a
		// service that is already bound.
		mMainActivity.addOnServiceBoundListener(mBindListener);
		if (mMainActivity.getService() != null) {
			mMainActivity.getService().registerCallBack(mHandler);
		}
		updateUiFromServiceEntities();
		// A new entity is created so the stored auto-reply flags are read again.
		autoReplyEntity = new AutoReplyEntity(getActivity());
		refreshAutoReplyUi();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reverses onResume. While paused, mHandler gets no service messages and late binds are
		// not handled here.
		if (mMainActivity.getService() != null) {
			mMainActivity.getService().unRegisterCallBack(mHandler);
		}
		mMainActivity.removeOnServiceBoundListener(mBindListener);

	}

	/**
	 * This method updates UI from {@link SettingEntity} which is holded by
	 * {@link MinikitNeoService}
	 */
	private void updateUiFromServiceEntities() {
		// Does nothing without an activity or a bound service. Otherwise it caches the three
		// entities, which onClick also uses, and redraws from them.
		if (mMainActivity != null) {

			MinikitNeoService service = mMainActivity.getService();
			boolean isValidService = service != null;
			if (isValidService) {
				mDrivingTimeReminderEntity = service
						.getDrivingTimeReminderState();
				mParkingTimeReminderEntity = service.getChronometerState();
				mSets = service.getSettingEntity();
				updateUi(mSets, mParkingTimeReminderEntity,
						mDrivingTimeReminderEntity);
			}
		}
	}

	/**
	 * Turns milliseconds into hours modulo 24 and zero-padded minutes, using the one-letter unit
	 * strings. Example: 5,400,000 ms gives h = 1 and m = 90 % 60 = 30, so 1<h> 30<m>. Example: 25
	 * hours gives h = 1.
	 */
	private String makeTimeForm(long time) {
		int h = (int) (time / (1000 * 60 * 60) % 24);
		int m = (int) (time / (1000 * 60) % 60);
		String format = "%d" + getString(R.string.parkingTimer_hour_one_letter)
				+ " %02d" + getString(R.string.parkingTimer_minute_one_letter);
		return String.format(format, h, m);
	}

	private void updateUi(final SettingEntity settingEntity,
			final ChronometerEntity chronometerEntity,
			final DrivingTimeReminderEntity drivingTimeReminderEntity) {
		// Each entity is checked for null on its own, so a missing entity leaves its views
		// unchanged.
		if (chronometerEntity != null) {
			boolean stopNeeded = chronometerEntity.isStopNeeded(mMainActivity);
			tvItemParkingStopAuto.setCustomSelected(stopNeeded);
			tvParkingDuration.setText(makeTimeForm(chronometerEntity
					.getInitTime()));

			// A zero remaining time is detected by comparing strings with the 0<h> 00<m> form. Any
			// remainder under one minute, for example 45,000 ms, also formats that way and shows
			// as inactive.
			if (makeTimeForm(chronometerEntity.getLeftTime()).equals(
					0 + getString(R.string.parkingTimer_hour_one_letter) + " 00"
							+ getString(R.string.parkingTimer_minute_one_letter))) {
				tvParkingSetBeforeValue
						.setText(R.string.parkingTimer_inactive);
			} else {
				tvParkingSetBeforeValue.setText(makeTimeForm(chronometerEntity
						.getLeftTime()));
			}

		}
		if (drivingTimeReminderEntity != null) {
			boolean driverAutostart = drivingTimeReminderEntity
					.isDrivingAutoStartNeeded(mMainActivity);
			tvItemDrivingStartAuto.setCustomSelected(driverAutostart);
			tvDrivingDuration.setText(makeTimeForm(drivingTimeReminderEntity
					.getInitTime(getActivity())));
			// Driving uses the same zero test as parking, with its remaining time shown or
			// replaced by the inactive text.
			if (makeTimeForm(drivingTimeReminderEntity.getLeftTime()).equals(
					0 + getString(R.string.parkingTimer_hour_one_letter) + " 00"
							+ getString(R.string.parkingTimer_minute_one_letter))) {
				tvDrivingSetBeforeValue
						.setText(R.string.parkingTimer_inactive);
			} else {
				tvDrivingSetBeforeValue.setText(makeTimeForm(drivingTimeReminderEntity
						.getLeftTime()));
			}

		}
		if (settingEntity != null) {

			itemPrimaryPhone.setText(settingEntity.getPrimaryPhonenName());
			itemSecondaryPhone
					.setText(settingEntity.getSecondaryPhonenName());

			// The local flag must be set before updateVoiceRecognition, which reads it.
			isVoiceRecognitionFromMinikit = settingEntity
					.isVoiceRecognitionFromMinikit();
			updateVoiceRecognition();

			updateMagicWords(settingEntity);

			updateDualMode(settingEntity);
			// A secondary-phone dialog that is still recorded when settings arrive ends the screen
			// here.
			if (mDialog != null) {
				PrefUtils.setIsParied(getActivity(), true);
				mDialog.dismiss();
				mDialog = null;
				mMainActivity.finish();
			}
		}
	}

	/**
	 * Broadcasts the driving stop command, carrying the flag as its boolean extra.
	 */
	private void setAutoreconnectDrivintTimer(boolean isAutoreconnect) {
		sendDrivingCommand("driving_reminder.stop", isAutoreconnect, null);
	}

	private void setAutomaticStop(boolean isThreshold) {
		sendParkingCommand("chronometer.stop", isThreshold, null);
	}

	/**
	 * Builds a broadcast with the command extra. The boolean and long extras are added only when
	 * they are non-null, and every caller here passes null for the long.
	 */
	private void sendParkingCommand(String commang, Boolean boolValue,
			Long longVal) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elinext.android.parrot.mynos.chronometer");
		broadcastIntent.putExtra("command", commang);
		if (boolValue != null) {
			broadcastIntent.putExtra("mynos_bool", boolValue);
		}
		if (longVal != null) {
			broadcastIntent.putExtra("mynos_long", longVal);
		}

		getActivity().sendBroadcast(broadcastIntent);
	}

	/**
	 * Same as sendParkingCommand, with its own action for the driving reminder.
	 */
	private void sendDrivingCommand(String commang, Boolean boolValue,
			Long longVal) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elinext.android.parrot.mynos.driving_reminder");
		broadcastIntent.putExtra("command", commang);
		if (boolValue != null) {
			broadcastIntent.putExtra("mynos_bool", boolValue);
		}
		if (longVal != null) {
			broadcastIntent.putExtra("mynos_long", longVal);
		}

		getActivity().sendBroadcast(broadcastIntent);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// INNER CLASSES
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * Handler processes messages from service
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Handles the four service messages. Any other message is ignored.
			switch (msg.what) {
			// recording started
			case MinikitNeoService.MSG_SOUND_CUSTOMIZATION_RECORD_STARTED:
				// Blocks all clicks until the recording stops.
				isRecording = true;
				// Only the record button whose tap set its flag spins. That flag is then cleared,
				// so a recording started without a tap here spins nothing but still disables the
				// buttons.
				if (isTurnOn) {
					((TimedButton) btnWelcomeRecord)
							.spin(SettingsFragment.this);
					isTurnOn = false;
				} else if (isTurnOff) {
					((TimedButton) btnShutOffRecord)
							.spin(SettingsFragment.this);
					isTurnOff = false;
				}
				updateJingeBtnsByState(false);

				break;
			// recording stopped
			case MinikitNeoService.MSG_SOUND_CUSTOMIZATION_RECORD_FINISHED:
				isRecording = false;
				break;
			case MinikitNeoService.MSG_HFP_NOTIF_RECEIVED:
				// The wait dialog opens only when an HFP change was requested from this screen. It
				// times out after 10000 ms, and clearing the flag keeps repeated notifications
				// from reopening it.
				if (PrefUtils.getIsHFPWaitingForNotify(mMainActivity)) {
					try {
						new DialogUtils.ProgressDialogBuilder(mMainActivity)
								.setMessage(R.string.registration_please_wait)
								.setTimeout(10000).show();
					} catch (Exception e) {
						// A failure to show the dialog is printed and skipped, and the flag is
						// still cleared after it.
						e.printStackTrace();
					}
					PrefUtils.setIsHFPWaitingForNotify(mMainActivity, false);
				}
				break;

			case MinikitNeoService.MSG_HFP_STATE:
				// A state report closes any wait dialog and ends the waiting.
				DialogUtils.removeProgressDialog(mMainActivity);
				PrefUtils.setIsHFPWaitingForNotify(mMainActivity, false);
				break;
			}
		}
	};

	/**
	 * Service on bound listener
	 */
	private MainActivity.OnServiceBoundListener mBindListener = new MainActivity.OnServiceBoundListener() {

		@Override
		public void onServiceUnbound() {

		}

		@Override
		public void onServiceBound() {
			// Covers a service that binds after onResume. It pulls the entities and then registers
			// for messages.
			updateUiFromServiceEntities();
			mMainActivity.getService().registerCallBack(mHandler);
		}
	};

	public void updateUiFromAdapter() {

	}

	View.OnClickListener onOkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
		}
	};

	@Override
	public void onConnectionStateChanged(boolean isConnected) {

		// Updates the connected-only container and then redraws from the service.
		super.onConnectionStateChanged(isConnected);
		setIsConnected(isConnected);
		updateUiFromServiceEntities();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// it is for prevent from multitouch
		if (event.getPointerCount() > 1) {
			// Returning true consumes the event when more than one pointer touches the root view.
			// Single-pointer touches return false and pass on.
			return true;
		} else {
			return false;
		}

	}

}
