/*
 * Shows an alert with a title, a message and either one or two buttons, chosen by the flag passed
 * to initDialog before the dialog is created. Each button goes to a
 * DialogInterface.OnClickListener, which receives the fragment as the dialog and 1 for validate or
 * 2 for cancel. Both listeners default to dismissing the fragment with state loss allowed, and
 * callers can swap them through the setters.
 */
package com.renrinix.minikitneo2.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.ui.ParrotButton;
import com.renrinix.minikitneo2.android.ui.ParrotTextView;

public class SimpleAlertDialog extends DialogFragment implements DialogInterface {

    public final static String TAG = SimpleAlertDialog.class.getSimpleName();
    private String title;
    private String message;
    private boolean isTwoButtons;

    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismissAllowingStateLoss();
        }
    };

    private DialogInterface.OnClickListener mCancelOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismissAllowingStateLoss();
        }
    };

    /**
     * Does nothing; the dialog closes only through dismissAllowingStateLoss in the default
     * listeners.
     */
    @Override
    public void cancel() {
        // Empty method
    }

    public void initDialog(String title, String message, boolean isTwoButtons) {
        this.title = title;
        this.message = message;
        this.isTwoButtons = isTwoButtons;
    }

    /**
     * A null listener is ignored and the current one is kept, so the validate button always has an
     * action to run.
     */
    public void setOnPositiveClickListener(DialogInterface.OnClickListener listener) {
        if (listener != null) {
            mOnClickListener = listener;
        }
    }

    public void setOnNegativeClickListener(DialogInterface.OnClickListener listener) {
        if (listener != null) {
            mCancelOnClickListener = listener;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert, null);
        ParrotTextView tvMessage = (ParrotTextView) dialogView.findViewById(R.id.dialog_message);
        // The texts are read only here, so initDialog must be called before the dialog is shown;
        // they are not saved to the Bundle.
        tvMessage.setText(message);
        ParrotTextView tvTitle = (ParrotTextView) dialogView.findViewById(R.id.dialog_title);
        tvTitle.setText(title);
        ParrotButton btnOK = (ParrotButton) dialogView.findViewById(R.id.btn_validate);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mOnClickListener.onClick(SimpleAlertDialog.this, 1);
            }
        });
        // btnValidate looks up the same view as btnOK, so in single-button mode the relabelled
        // button still runs the positive listener.
        Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        Button btnValidate = (Button) dialogView.findViewById(R.id.btn_validate);
        if (isTwoButtons) {
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCancelOnClickListener.onClick(SimpleAlertDialog.this, 2);
                }
            });
        } else {
            // With one button, the cancel button is removed from the layout and the negative
            // listener is never attached, so setOnNegativeClickListener has no effect in that
            // mode.
            btnCancel.setVisibility(View.GONE);
            btnValidate.setText(R.string.close);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialogView);

        return builder.create();
    }
}
