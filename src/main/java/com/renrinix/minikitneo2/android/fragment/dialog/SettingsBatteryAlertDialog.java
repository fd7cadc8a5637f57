/*
 * Shows a battery settings alert with validate and cancel buttons. Each button goes to a
 * DialogInterface.OnClickListener, and both listeners by default just dismiss the fragment,
 * allowing state loss. Callers may replace the validate action through setOnPositiveClickListener.
 * They may also register a View.OnClickListener that runs when the dialog is cancelled and again
 * when the fragment is destroyed.
 */
package com.renrinix.minikitneo2.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.renrinix.minikitneo2.android.R;

public class SettingsBatteryAlertDialog extends DialogFragment implements DialogInterface {

    public final static String TAG = SettingsBatteryAlertDialog.class.getSimpleName();

    private DialogInterface.OnClickListener mOnClickListener =  new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismissAllowingStateLoss();
        }
    };

    private DialogInterface.OnClickListener mCancelOnClickListener =  new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismissAllowingStateLoss();
        }
    };
    /**
     * This callback always receives a null View, so implementations must not use the argument, and
     * it may run on both cancel and destroy.
     */
    private View.OnClickListener mDismissCallBack;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("com.renrinix.minikitneo2.android.fragment.dialog_SettingsBatteryAlertDialog.java", "onDestroy");
        if (mDismissCallBack != null) {
            mDismissCallBack.onClick(null);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.i("com.renrinix.minikitneo2.android.fragment.dialog_SettingsBatteryAlertDialog.java", "onCancel");
        if (mDismissCallBack != null) {
            mDismissCallBack.onClick(null);
        }
    }

    /**
     * Does nothing, so calling cancel on this fragment as a DialogInterface has no effect; the
     * dialog closes only through dismissAllowingStateLoss in the listeners.
     */
    @Override
    public void cancel() {
        // Empty method
    }

    public void setDismissCallBack(View.OnClickListener onClickListener) {
        mDismissCallBack = onClickListener;
    }

    /**
     * Replaces the default dismissing action, so a new listener must dismiss the dialog itself if
     * the dialog should close.
     */
    public void setOnPositiveClickListener(DialogInterface.OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_settings_battery_alert, null);
        dialogView.findViewById(R.id.btn_validate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fragment itself is passed as the dialog, with 1 as which for validate and 2
                // for cancel below, rather than the AlertDialog button constants.
                mOnClickListener.onClick(SettingsBatteryAlertDialog.this, 1);
            }
        });

        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCancelOnClickListener.onClick(SettingsBatteryAlertDialog.this, 2);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity()).setView(dialogView);

        return builder.create();
    }
}
