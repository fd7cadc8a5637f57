/*
 * Shows a dialog for choosing the parking-timer or driving-reminder duration as hours and minutes,
 * plus how early to be reminded. The static fragmentType, set through setFragmentType before the
 * view is built, picks the texts, the start values read from the host service's entities and which
 * OK handler is used. A ViewAnimator flips between the time page and a help page whose height is
 * fixed once the first layout pass has run. Pressing OK sends three broadcasts (time left, initial
 * time, alert on or off), then runs the listener set through setonOkClickListener and dismisses
 * the dialog.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.adapter.SpinnerAdapter;
import com.renrinix.minikitneo2.android.entries.ChronometerEntity;
import com.renrinix.minikitneo2.android.entries.DrivingTimeReminderEntity;
import com.renrinix.minikitneo2.android.ui.ParrotButton;
import com.renrinix.minikitneo2.android.ui.ParrotTextView;
import com.renrinix.minikitneo2.android.utils.ConverterUtils;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

import java.lang.reflect.Field;

import net.simonvt.numberpicker.NumberPicker;

public class TimePickerFragment extends DialogFragment {

    public static final String TAG = TimePickerFragment.class.getSimpleName();

    public static int TYPE_PARKING = 0;
    public static int TYPE_DRIVING = 1;

	/**
	 * Static, so it is shared by every instance and keeps its last value; at -1 the ternaries
	 * below pick the driving resources and sendCommand sets no action.
	 */
	private static int fragmentType = -1;

	/**
	 * Filled from the pickers' displayed strings by the OK handlers; checkForZero reads and may
	 * change these fields, not its parameters.
	 */
	private String hoursFromTv;
	private String minsFromTv;
	
	private ParrotTextView headerTitle;
	private ImageView headerFlip;
	private View rootView;
	ParrotButton bFlipBack;
	LinearLayout llUnderHeaderSetTimeLayout;
	LinearLayout llUnderHeaderHelpLayout;
	RelativeLayout rlHeader;
	TextView helpTitle;
	
	private TextView tvHelperText = null;
	
	ViewAnimator va;
	
	private Spinner spinner;
	private Button okButton;
	private Button cancelButton;
    
	/**
	 * Listener from the host, run by the OK handlers after they have sent their broadcasts.
	 */
	private View.OnClickListener onOkClickListener;

    boolean isActive;
	boolean isAlertNeeded;
	boolean isStopNeeded;

	private NumberPicker mHoursPicker;
	private NumberPicker mMinutesPicker;
	private ChronometerEntity mChronometerEntity;
	private DrivingTimeReminderEntity mDrivingTimeReminderEntity;
	
	/**
	 * Create a new instance of DialogFragment
	 */
	public static TimePickerFragment newInstance(int num) {
		TimePickerFragment fragment = new TimePickerFragment();
		// With no frame, the window background set in onStart decides what shows around the
		// layout.
		fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);

		Bundle args = new Bundle();
		args.putInt("num", num);
		fragment.setArguments(args);

		return fragment;
	}

	public static void setFragmentType(int newType) {
		fragmentType = newType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be MainActivity with its service already available, or these casts and
		// calls fail before any view exists.
		mChronometerEntity = ((MainActivity)getActivity()).getService().getChronometerState();
		mDrivingTimeReminderEntity  = ((MainActivity)getActivity()).getService().getDrivingTimeReminderState();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dialog_set_time_parking, container, false);

		headerTitle = (ParrotTextView) rootView.findViewById(R.id.tvTimePickerHeader);
		helpTitle = (ParrotTextView) rootView.findViewById(R.id.tvTimePickerHelpHeader);
		headerFlip = (ImageView) rootView.findViewById(R.id.tvTimePickerHeaderFlip);
		tvHelperText = (ParrotTextView) rootView.findViewById(R.id.tvHelperText);
		// Every text and the header icon depend on fragmentType, so setFragmentType has to be
		// called before the dialog is shown.
		tvHelperText.setText(fragmentType == TYPE_PARKING ? R.string.parking_time_reminder_help : R.string.driving_time_reminder_help);
		helpTitle.setText(fragmentType == TYPE_PARKING ? R.string.settings_parking_timer : R.string.settings_driving_timer);
		headerTitle.setText(fragmentType == TYPE_PARKING ? R.string.settings_parking_timer : R.string.settings_driving_timer);
		headerTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(fragmentType == TYPE_PARKING ? R.drawable.parking : R.drawable.driving), null, null, null);

		llUnderHeaderHelpLayout = (LinearLayout) rootView.findViewById(R.id.llUnderHeaderHelpLayout);
		llUnderHeaderSetTimeLayout = (LinearLayout) rootView.findViewById(R.id.llUnderHeaderSetTimeLayout);
		va = (ViewAnimator) rootView.findViewById(R.id.vaViewAnimator);
		
		helpTitle.setOnClickListener(onFlipListener);
		// from_middle and to_middle are played as the two pages swap on each showNext call.
		va.setInAnimation( AnimationUtils.loadAnimation(getActivity(), R.anim.from_middle) );
		va.setOutAnimation( AnimationUtils.loadAnimation(getActivity(), R.anim.to_middle) );
		
		
		final String[] hours = getResources().getStringArray(R.array.hours);
		final String[] minutes = getResources().getStringArray(R.array.minutes);

		mHoursPicker = (NumberPicker) rootView.findViewById(R.id.npHours);
		mMinutesPicker = (NumberPicker) rootView.findViewById(R.id.npMinutes);

		String minutesString = getResources().getString(R.string.intervalPicker_minute);
		// Label order must match getSpinnersMillis and getSpinnersPosition: index 0 is inactive,
		// and 1 to 5 are 5, 10, 15, 30 and 60 minutes.
		final String[] remind = { getResources().getString(R.string.parkingTimer_inactive),
				5 + " " + minutesString, 10 + " " + minutesString,
				15 + " " + minutesString, 30 + " " + minutesString,
				60 + " " + minutesString };

		mHoursPicker.setMaxValue(hours.length - 1);
		mHoursPicker.setMinValue(0);
		mHoursPicker.setWrapSelectorWheel(true);
		mHoursPicker.setDisplayedValues(hours);
		// Each index is set in turn, but the value these loops leave is replaced below by the
		// stored start time.
		for (int i = 0; i < hours.length; i++) {
			mHoursPicker.setValue(i);
		}

		mMinutesPicker.setWrapSelectorWheel(false);
		mMinutesPicker.setMaxValue(minutes.length - 1);
		mMinutesPicker.setMinValue(0);
		mMinutesPicker.setDisplayedValues(minutes);
		for (int i = 0; i < minutes.length; i++) {
			mMinutesPicker.setValue(i);
		}

		spinner = (Spinner) rootView.findViewById(R.id.sDialogReminderTime);
		SpinnerAdapter spinnerAdapter = new SpinnerAdapter(getActivity(), R.layout.spinner_main_item, remind);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
		spinner.setAdapter(spinnerAdapter);
		// Preselects the entry whose fixed duration equals the stored time left; any other value
		// selects inactive.
		spinner.setSelection(getSpinnersPosition());

		int startHours ;
        int startMinutes;
        if(fragmentType == TYPE_PARKING){
          startHours  = ConverterUtils.convertMillisToHours(mChronometerEntity.getInitTime());
          startMinutes = ConverterUtils.convertMillisToMinutes(mChronometerEntity.getInitTime());
        }else{
          startHours  = ConverterUtils.convertMillisToHours(mDrivingTimeReminderEntity.getInitTime(getActivity()));
          startMinutes = ConverterUtils.convertMillisToMinutes(mDrivingTimeReminderEntity.getInitTime(getActivity()));
        }

		// The picker index is counted back from the end: a start of 2 hours gives index 24-2-1 =
		// 21, and 0 minutes gives 59.
		mHoursPicker.setValue((24-startHours)-1);
		mMinutesPicker.setValue((60-startMinutes)-1);

		// Greys both the selector wheel and the edit field, through the reflection helper below.
		setNumberPickerTextColor(mHoursPicker, getResources().getColor(android.R.color.darker_gray));
		setNumberPickerTextColor(mMinutesPicker, getResources().getColor(android.R.color.darker_gray));
		
		cancelButton = (Button) rootView.findViewById(R.id.bDialogCancel);
		okButton = (Button) rootView.findViewById(R.id.bDialogOk);
		
		// Match the help page height to the set-time page once it is laid out.
		llUnderHeaderSetTimeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Removing itself first makes the resize run only once, on the first layout.
				llUnderHeaderSetTimeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				// For THEME_DEFAULT the gradient is scaled to the set-time page height so the help
				// page gets that height and background.
				if (ThemeUtils.getTheme(getActivity()) == ThemeUtils.THEME_DEFAULT) {
					Drawable background = getResources().getDrawable(R.drawable.bg_gradient);
					Bitmap bitmap= ((BitmapDrawable) background).getBitmap();
					// The gradient keeps its own width and is stretched to the measured set-time
					// page height; the cast needs bg_gradient to be a bitmap drawable.
					Bitmap sizedBitmap= Bitmap.createScaledBitmap(bitmap, background.getIntrinsicWidth(), llUnderHeaderSetTimeLayout.getHeight(), true);
					Drawable scaledDrawable= new BitmapDrawable(getResources(), sizedBitmap);
					llUnderHeaderHelpLayout.setBackgroundDrawable(scaledDrawable);
					llUnderHeaderHelpLayout.getLayoutParams().height = scaledDrawable.getIntrinsicHeight();
				} else {
					llUnderHeaderHelpLayout.getLayoutParams().height = llUnderHeaderSetTimeLayout.getHeight();
				}
				// The animator stays hidden until the help page has its final height.
				va.setVisibility(View.VISIBLE);
			}
		});
		
			
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		headerFlip.setOnClickListener(onFlipListener);

		okButton.setOnClickListener(onOkClickListener);
		// Overrides the listener set on the line above; the host listener is put back and clicked
		// by the handler at the end.
		okButton.setOnClickListener(fragmentType == TYPE_PARKING ? parkingTimerOnClickListener : drivingTimerOnClickListener);

		return rootView;
	}

	/**
	 * Used by both the help title and the header flip icon, so either one toggles between the two
	 * pages.
	 */
	View.OnClickListener onFlipListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			va.showNext();
		}
	};
	
	View.OnClickListener parkingTimerOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Reads the displayed string at the current index, so the value depends on the hours
			// and minutes arrays, not on the index itself.
			hoursFromTv = mHoursPicker.getDisplayedValues()[mHoursPicker.getValue()];
			minsFromTv = mMinutesPicker.getDisplayedValues()[mMinutesPicker.getValue()];

			checkForZero(hoursFromTv, minsFromTv);

			// After checkForZero, "00" and "00" become 0 hours and 1 minute, so a zero duration is
			// never sent.
			final long newInitTime = ConverterUtils.convertTimeToMillis(convertStringTimeToInt(hoursFromTv),
					convertStringTimeToInt(minsFromTv));
			final long remindTime = getSpinnersMillis(spinner.getSelectedItemPosition());

			// Broadcast order is time left, then initial time, then the alert flag.
			sendSetParkingTimeLeft(remindTime);
			sendInitParkingTime(newInitTime);

			// Position 0 is "inactive": the alert is turned off.
			setParkingAlertNeeded(spinner.getSelectedItemPosition() != 0); // is NOT inactive

			// Swapping in the host listener and clicking it hands the result to the host; the next
			// line then closes the dialog.
			okButton.setOnClickListener(onOkClickListener);
			okButton.performClick();
			dismiss();

		}
	};

	View.OnClickListener drivingTimerOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			hoursFromTv = mHoursPicker.getDisplayedValues()[mHoursPicker.getValue()];
			minsFromTv = mMinutesPicker.getDisplayedValues()[mMinutesPicker.getValue()];

			checkForZero(hoursFromTv, minsFromTv);

			final long newInitTime = ConverterUtils.convertTimeToMillis(convertStringTimeToInt(hoursFromTv),
					convertStringTimeToInt(minsFromTv));
			final long remindTime = getSpinnersMillis(spinner.getSelectedItemPosition());

			sendSetDrivingTimeLeft(remindTime);
			sendInitDrivingTime(newInitTime);

			setDrivingAlertNeeded(spinner.getSelectedItemPosition() != 0);// is NOT inactive

			okButton.setOnClickListener(onOkClickListener);
			okButton.performClick();
			dismiss();

		}
	};

	/**
	 * When both selections are "00" the minutes become "01"; any other pair is left as it is.
	 */
	private void checkForZero(String hours, String mins) {
	         if (hoursFromTv.equals("00") && minsFromTv.equals("00")) {
		minsFromTv = "01";
	         }
	}

	/**
	 * "00" gives 0; another string with a leading zero loses every '0' character, so "05" gives 5;
	 * strings such as "10" are parsed unchanged.
	 */
	private int convertStringTimeToInt(String time) {
		if (time.equals("00")) {
			time = "0";
		} else if (time.startsWith("0")) {
			time = time.replace("0", "");
		}
		return Integer.valueOf(time);
	}

	/**
	 * Position 0 (inactive) and any unknown position give 0 ms; positions 1 to 5 give 5, 10, 15
	 * and 30 minutes and 1 hour.
	 */
	private long getSpinnersMillis(int pos) {

		long millis = 0;

		switch (pos) {
		case 1:
			millis = ConverterUtils.convertTimeToMillis(0, 5);
			break;
		case 2:
			millis = ConverterUtils.convertTimeToMillis(0, 10);
			break;
		case 3:
			millis = ConverterUtils.convertTimeToMillis(0, 15);
			break;
		case 4:
			millis = ConverterUtils.convertTimeToMillis(0, 30);
			break;
		case 5:
			millis = ConverterUtils.convertTimeToMillis(1, 0);
			break;

		default:
			break;
		}
		return millis;
	}

	private int getSpinnersPosition() {

		// Only exact matches with the ConverterUtils pos values map to an entry, so any other time
		// left falls back to position 0.
		int millis = 0;
		if ((fragmentType == TYPE_PARKING) && mChronometerEntity != null) {
			// The long time left is narrowed to int before it is compared.
			millis = (int) mChronometerEntity.getLeftTime();
		}
		if ((fragmentType == TYPE_DRIVING) && mDrivingTimeReminderEntity != null) {
			millis = (int) mDrivingTimeReminderEntity.getLeftTime();
		}

		int pos = 0;

		if (millis == ConverterUtils.pos0) {
			pos = 0;
		} else if (millis == ConverterUtils.pos1) {
			pos = 1;
		} else if (millis == ConverterUtils.pos2) {
			pos = 2;
		} else if (millis == ConverterUtils.pos3) {
			pos = 3;
		} else if (millis == ConverterUtils.pos4) {
			pos = 4;
		} else if (millis == ConverterUtils.pos5) {
			pos = 5;
		}

		return pos;
	}

	private void setDrivingAlertNeeded(boolean isAlarm) {
		sendCommand("driving_reminder.alert", isAlarm, null);
	}
	
	private void sendSetDrivingTimeLeft(long time) {
		sendCommand("driving_reminder.time_left", null, time);
	}

	private void setParkingAlertNeeded(boolean isAlarm) {
		sendCommand("chronometer.alert", isAlarm, null);
	}

	private void sendSetParkingTimeLeft(long time) {
		sendCommand("chronometer.time_left", null, time);
	}

	private void sendInitParkingTime(long time) {
		sendCommand("chronometer.time_init", null, time);
	}
	
	private void sendInitDrivingTime(long time) {
		sendCommand("driving_reminder.time_init", null, time);
	}

	/**
	 * Reads the private mSelectorWheelPaint field of the picker's runtime class through
	 * reflection; returns true once the first EditText child and the wheel paint are recoloured,
	 * and false if there is no such child or every lookup fails, with exceptions silently ignored.
	 */
	public static boolean setNumberPickerTextColor(NumberPicker numberPicker,
			int color) {
		final int count = numberPicker.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = numberPicker.getChildAt(i);
			if (child instanceof EditText) {
				try {
					Field selectorWheelPaintField = numberPicker.getClass()
							.getDeclaredField("mSelectorWheelPaint");
					selectorWheelPaintField.setAccessible(true);
					((Paint) selectorWheelPaintField.get(numberPicker))
							.setColor(color);
					((EditText) child).setTextColor(color);
					// Redraws so that the wheel, which is painted with the changed Paint, shows
					// the new colour.
					numberPicker.invalidate();
					return true;
				} catch (NoSuchFieldException e) {
				} catch (IllegalAccessException e) {
				} catch (IllegalArgumentException e) {
				}
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
	       super.onStart();
	   	   // Clears the dialog window background so only the layout's own backgrounds are drawn.
	   	   getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
	
	public void setonOkClickListener(View.OnClickListener onOkClickListener) {
		this.onOkClickListener = onOkClickListener;
	}
	
	/**
	 * Builds one broadcast per call: the action comes from fragmentType, "command" names the
	 * setting, and the boolean and long extras are added only when not null.
	 */
	private void sendCommand(String commang, Boolean boolValue, Long longVal) {

		Intent broadcastIntent = new Intent();
		if (fragmentType == TYPE_PARKING) {
			broadcastIntent.setAction("com.elinext.android.parrot.mynos.chronometer");
		}
		if (fragmentType == TYPE_DRIVING) {
			broadcastIntent.setAction("com.elinext.android.parrot.mynos.driving_reminder");
		}
		broadcastIntent.putExtra("command", commang);
		if (boolValue != null) {
			broadcastIntent.putExtra("mynos_bool", boolValue);
		}
		if (longVal != null) {
			broadcastIntent.putExtra("mynos_long", longVal);
		}
		// Needs the fragment to be attached, since the broadcast goes out through its activity.
		getActivity().sendBroadcast(broadcastIntent);
	}

}
