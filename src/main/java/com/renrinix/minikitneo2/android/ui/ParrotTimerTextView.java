/*
 * A TextView for timer text that, when inflated with attributes, loads the shared app font and can
 * override its text color. Both attribute constructors run the same setup, while the one-argument
 * constructor leaves font and color at their defaults.
 */
package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renrinix.minikitneo2.android.R;

public class ParrotTimerTextView extends TextView {

	public ParrotTimerTextView(Context context) {
		super(context);
	}

	public ParrotTimerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFontAndTextColor(context, attrs);
	}

	public ParrotTimerTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFontAndTextColor(context, attrs);
	}

	/**
	 * Set custom font and text color.
	 * @param context
	 * @param attrs
	 */
	private void setCustomFontAndTextColor(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParrotFont);
		String customFont = a.getString(R.styleable.ParrotFont_parrotFont);
		// The font is only tried when parrotFont is set in the layout, and load failures are
		// swallowed, leaving the current typeface.
		if (customFont != null) {
			try {
				setCustomFont(context, customFont);
			} catch (Exception e) {}
		}
		a.recycle();
		a = context.obtainStyledAttributes(attrs, R.styleable.style);
		Integer timerTextColor = a.getInteger(R.styleable.style_timerTextColor, 0);
		// Zero means no timerTextColor was given, so fully transparent black cannot be chosen this
		// way; for example, 0xFFFF0000 is nonzero and turns the text opaque red.
		if (timerTextColor != 0) {
			setTextColor(timerTextColor);
		}
		a.recycle();
	}

	/**
	 * Set the application font from assets.
	 * @param context
	 * @param asset
	 * @throws Exception 
	 */
	public void setCustomFont(Context context, String asset) throws Exception {
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + getResources().getString(R.string.font_name));
		setTypeface(tf);
	}
}
