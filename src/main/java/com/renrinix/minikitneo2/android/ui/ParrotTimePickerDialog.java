package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

/**
 * DialogFragment with a theme hook for selector styling.
 */
public class ParrotTimePickerDialog extends DialogFragment {

	/**
	 * Apply theme dependent selector style.
	 * @param context
	 * @param attrs
	 */
	private void setSelectorStyle(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.style);
		int theme = ThemeUtils.getTheme(context);
		// THEME_AUTOMATIC means the theme follows the device
		if (theme == ThemeUtils.THEME_AUTOMATIC) {
			theme = ThemeUtils.getRealAutomaticTheme();
		}
		if (theme != 0) {
			// Every theme falls to default, so no style changes. The typed array is still
			// recycled.
			switch(theme) {
				default:
					break;
			}
		}
		a.recycle();
	}
}
