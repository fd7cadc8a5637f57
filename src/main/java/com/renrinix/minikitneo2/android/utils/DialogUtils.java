/*
 * Shows dialog fragments by adding them to the activity's support FragmentManager in a transaction
 * committed with commitAllowingStateLoss. That commit runs even after the activity has saved its
 * state, though the change may then be lost on restore. Progress dialogs share one tag:
 * showProgressDialog first removes any dialog found under it, and removeProgressDialog looks it up
 * the same way. ProgressDialogBuilder collects the texts, a dismiss listener and an optional
 * timeout. Its show() builds a non-cancelable dialog and, when the timeout is positive, schedules
 * the dialog's removal and an error toast.
 */
package com.renrinix.minikitneo2.android.utils;

import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renrinix.minikitneo2.android.fragment.dialog.ProgressDialogFragment;
import com.renrinix.minikitneo2.android.fragment.dialog.SettingsBatteryAlertDialog;
import com.renrinix.minikitneo2.android.fragment.dialog.SimpleAlertDialog;
import com.renrinix.minikitneo2.android.fragment.dialog.TimeSetDialog;

import java.lang.ref.WeakReference;

public  class DialogUtils {


	/**
	 * Defaults to two buttons.
	 */
	public static SimpleAlertDialog showAlert(FragmentActivity context, String title, String msg, DialogInterface.OnClickListener onPositiveClickListener) {
		return showAlert(context, title, msg, onPositiveClickListener, true);
	}

	/**
	 * The commit is asynchronous, so the returned dialog is not yet attached when the method
	 * returns; callers can keep it to change it later.
	 */
	public static SimpleAlertDialog showAlert(FragmentActivity context, String title, String msg, DialogInterface.OnClickListener onPositiveClickListener, boolean isTwoButtons) {

		FragmentManager manager = context.getSupportFragmentManager();
		FragmentTransaction transact = manager.beginTransaction();
		SimpleAlertDialog dialog = new SimpleAlertDialog();
		dialog.initDialog(title, msg, isTwoButtons);
		dialog.setOnPositiveClickListener(onPositiveClickListener);
		transact.add(dialog, SimpleAlertDialog.TAG);
		transact.commitAllowingStateLoss();
		return dialog;
	}

	/**
	 * Same steps as above, plus a listener for the negative button.
	 */
	public static SimpleAlertDialog showAlert(FragmentActivity context, String title, String msg, DialogInterface.OnClickListener onPositiveClickListener,
            DialogInterface.OnClickListener onNegativeClickListener, boolean isTwoButtons) {

		FragmentManager manager = context.getSupportFragmentManager();
		FragmentTransaction transact = manager.beginTransaction();
		SimpleAlertDialog dialog = new SimpleAlertDialog();
        dialog.initDialog(title, msg, isTwoButtons);
        dialog.setOnPositiveClickListener(onPositiveClickListener);
        dialog.setOnNegativeClickListener(onNegativeClickListener);
		transact.add(dialog, SimpleAlertDialog.TAG);
		transact.commitAllowingStateLoss();
		return dialog;
	}

	public static SettingsBatteryAlertDialog showSettingsBatteryAlert(FragmentActivity context, DialogInterface.OnClickListener onPositiveClickListener) {
		FragmentManager manager = context.getSupportFragmentManager();
		FragmentTransaction transact = manager.beginTransaction();
		SettingsBatteryAlertDialog dialog = new SettingsBatteryAlertDialog();
		dialog.setOnPositiveClickListener(onPositiveClickListener);
		transact.add(dialog, SettingsBatteryAlertDialog.TAG);
		transact.commitAllowingStateLoss();
		return dialog;

	}

	/**
	 * Unlike the alert helpers it returns nothing; initTime becomes the dialog's starting time.
	 */
	public static void showTimeSetDialog(FragmentActivity context, long initTime, TimeSetDialog.OnTimePicked onPositiveClickListener) {

		FragmentManager manager = context.getSupportFragmentManager();
		FragmentTransaction transact = manager.beginTransaction();
		TimeSetDialog dialog = new TimeSetDialog();
		dialog.setInitTime(initTime);
		dialog.setOnTimePicked(onPositiveClickListener);
		transact.add(dialog, TimeSetDialog.TAG);
		transact.commitAllowingStateLoss();
	}


	private static void showProgressDialog(FragmentActivity activity, ProgressDialogFragment dialog) {
		// The removal is committed first, so a dialog already added under the tag is replaced
		// rather than stacked.
		removeProgressDialog(activity);

		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transact = manager.beginTransaction();
		transact.add(dialog, ProgressDialogFragment.TAG);
		transact.commitAllowingStateLoss();
	}

	private static void showTimeoutProgressDialog(final FragmentActivity activity, final ProgressDialogFragment dialog, int timeoutMs,
			final String errMessage) {

		showProgressDialog(activity, dialog);

		// The weak reference lets the activity be collected while the task waits; if the activity
		// is gone, the task does nothing.
		final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(activity);
		// remove the progress dialog after the timeout:
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("syncDebug","run");
				FragmentActivity activity = activityRef.get();
				if (activity != null) {
					boolean successfullyRemoved = removeProgressDialog(activity);
					// The toast appears only if a progress dialog was still present at the timeout
					// and errMessage is neither null nor empty.
					if (successfullyRemoved && !TextUtils.isEmpty(errMessage)) {
						Log.i("syncDebug","run.error");
						Toast.makeText(activity, errMessage, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, timeoutMs);
	}

	/**
	 * Returns true when a fragment with the progress tag was found and its removal committed. A
	 * null activity or no such fragment gives false.
	 */
	public static boolean removeProgressDialog(FragmentActivity context) {
		boolean removed = false;

		if (context != null) {
			FragmentManager manager = context.getSupportFragmentManager();
			Fragment dialog = manager.findFragmentByTag(ProgressDialogFragment.TAG);
			if (dialog != null) {

				FragmentTransaction transact = manager.beginTransaction();
				transact.remove(dialog);
				transact.commitAllowingStateLoss();

				removed = true;
			}
		}

		return removed;
	}


	public static class ProgressDialogBuilder {
		public static final int DEFAULT_TIMEOUT = 10000; // default timeout in milliseconds

		final FragmentActivity mActivity;

		String mTitle;
		String mMessage;
		ProgressDialogFragment.OnDismiss mOnDismiss;
		/**
		 * Stays null when never set; TextUtils.isEmpty treats null as empty, so no toast is shown.
		 */
		String mErrMessage;
		/**
		 * -1 means no timeout. setTimeout turns zero or a negative value into DEFAULT_TIMEOUT, so
		 * setTimeout(0) gives 10,000 ms.
		 */
		int mTimemout;

		public ProgressDialogBuilder(FragmentActivity activity) {
			Log.i("com.renrinix.minikitneo2.android.utils.DialogUtils.java.ProgressDialogBuilder",("activity==null?" + (activity == null) + ""));
			mActivity = activity;

			mTitle = "";
			mMessage = "";

			mTimemout = -1;
		}

		public ProgressDialogBuilder setTitle(String title) {
			mTitle = title == null ? "" : title;
			return this;
		}

		public ProgressDialogBuilder setTitle(int titleResId) {
			mTitle = mActivity.getString(titleResId);
			return this;
		}

		public ProgressDialogBuilder setMessage(String message) {
			mMessage = message == null ? "" : message;
			return this;
		}

		public ProgressDialogBuilder setMessage(int messageResId) {
			Log.i("DialogUtils.setMessage", messageResId + "");
			// With a null activity the message is left unchanged.
			if (mActivity != null){
				mMessage = mActivity.getString(messageResId);
			}
			return this;
		}

		public ProgressDialogBuilder setOnDismissListener(ProgressDialogFragment.OnDismiss onDismiss) {
			mOnDismiss = onDismiss;
			return this;
		}

		public ProgressDialogBuilder setErrMessage(String errMessage) {
			mErrMessage = errMessage == null ? "" : errMessage;
			return this;
		}

		public ProgressDialogBuilder setErrMessage(int errMessageResId) {
			mErrMessage = mActivity.getString(errMessageResId);
			return this;
		}

		public ProgressDialogBuilder setTimeout(int timeout) {
			mTimemout = timeout <= 0 ? DEFAULT_TIMEOUT : timeout;
			return this;
		}

		private ProgressDialogFragment build() {
			ProgressDialogFragment dialog = new ProgressDialogFragment();
			// Not cancelable, so the back key and touches outside the dialog do not dismiss it.
			dialog.setCancelable(false);
			dialog.setMessage(mMessage, mTitle);

			if (mOnDismiss != null) {
				dialog.setOnDismissListener(mOnDismiss);
			}

			return dialog;
		}

		public void show() {
			ProgressDialogFragment dialog = build();
			if (mTimemout > 0) {
				showTimeoutProgressDialog(mActivity, dialog, mTimemout, mErrMessage);
			} else {
				showProgressDialog(mActivity, dialog);
			}
		}
	}
}
