/*
 * Builds a dialog holding two number pickers whose six indexes, 0 to 5, display the labels 0, 5,
 * 10, 15, 30 and 60. The same label array drives both pickers, and each picker ends on its last
 * index when the dialog is created. The initial time and the time-picked callback are stored
 * through setters, but onCreateDialog does not read them.
 */
package com.renrinix.minikitneo2.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.renrinix.minikitneo2.android.R;

import net.simonvt.numberpicker.NumberPicker;

public class TimeSetDialog extends DialogFragment implements DialogInterface {

    public final static String TAG = TimeSetDialog.class.getSimpleName();

    private long initTime;
    private OnTimePicked mOnTimePicked;
    private OnClickListener mOnClickListener;
    private OnClickListener mCancelOnClickListener;
    /**
     * Picker indexes map into this array, so a picker value of 3 means the label 15, not the
     * number 3.
     */
    private String[] values = new String[] { "0", "5", "10", "15", "30", "60" };
    NumberPicker mHoursPicker;
    NumberPicker mMinutesPicker;

    @Override
    public void cancel() {
        // Empty method
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_set_time_parking, null);
        mHoursPicker = (NumberPicker) dialogView.findViewById(R.id.npHours);
        mMinutesPicker = (NumberPicker) dialogView.findViewById(R.id.npMinutes);
        // Hours
        int maxValue = values.length - 1;
        mHoursPicker.setMaxValue(maxValue);
        mHoursPicker.setMinValue(0);
        // Wrapping is turned off so that scrolling stops at 0 and 60 instead of cycling round.
        mHoursPicker.setWrapSelectorWheel(false);
        mHoursPicker.setDisplayedValues(values);
        int i = 0;
        // Each pass overwrites the previous value, so the loop leaves the picker at index 5, which
        // is shown as 60.
        for (i = 0; i < values.length; i++) {
            mHoursPicker.setValue(i);
        }
        // Minutes
        mMinutesPicker.setMaxValue(maxValue);
        mMinutesPicker.setMinValue(0);
        mMinutesPicker.setWrapSelectorWheel(false);
        mMinutesPicker.setDisplayedValues(values);
        for (i = 0; i < values.length; i++) {
            mMinutesPicker.setValue(i);
        }
        return new AlertDialog.Builder(getActivity()).setView(dialogView).create();
    }

    public void setInitTime(long initTime) {
        this.initTime = initTime;
    }

    public void setOnTimePicked(OnTimePicked onTimePicked) {
        mOnTimePicked = onTimePicked;
    }

    public interface OnTimePicked {
        void onClick(int hour, int minute);
    }
}
