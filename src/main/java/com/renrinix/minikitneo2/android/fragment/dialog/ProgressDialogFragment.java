/*
 * Shows a modal progress dialog with an optional title and a message, and falls back to a
 * processing string when no message is set. Callers set the texts through setMessage before the
 * dialog is created, because onCreateDialog reads them only at that point. An OnDismiss listener
 * registered beforehand runs after the framework's own dismissal handling.
 */
package com.renrinix.minikitneo2.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.ui.ParrotTextView;

public class ProgressDialogFragment extends DialogFragment {

    public interface OnDismiss {

        void onDismiss();
    }

    public static final String TAG = ProgressDialogFragment.class.getSimpleName();

    private String message;
    private String title;
    private OnDismiss mDismiss;

    /**
     * Neither value is saved to the Bundle, so a re-created fragment starts with null texts: the
     * title is hidden and the default message is shown.
     */
    public void setMessage(String message, String title) {
        this.message = message;
        this.title = title;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismiss != null) {
            mDismiss.onDismiss();
        }
    }

    public void setOnDismissListener(OnDismiss listener) {
        mDismiss = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress, null);
        if (!TextUtils.isEmpty(title)) {
            ((ParrotTextView) dialogView.findViewById(R.id.dialog_title)).setText(title);
        } else {
            dialogView.findViewById(R.id.dialog_title).setVisibility(View.GONE);
        }
        // An empty or null message is replaced by the default and kept in the field, so later
        // calls to onCreateDialog reuse that default.
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.processing);
        }

        ((ParrotTextView) dialogView.findViewById(R.id.dialog_message)).setText(message);

        return new AlertDialog.Builder(getActivity()).setView(dialogView).create();
    }
}
