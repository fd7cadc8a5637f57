/*
 * A TextView that, when built from layout attributes, takes a background selector that depends on
 * the theme and loads a font from the app assets. Both attribute constructors resolve the current
 * theme through ThemeUtils, replacing the automatic theme with the real one, and then pick one of
 * five selector drawables. They also load the typeface for the view. The one-argument constructor
 * does neither, so the view keeps the default TextView background and typeface. getResizedBitmap
 * is a separate helper that scales a bitmap to a target size.
 */
package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

public class ParrotTextViewInformationParent extends TextView {

	Bitmap shadow = null;
	int height = 0;

	public ParrotTextViewInformationParent(Context context) {
		super(context);
	}

	public ParrotTextViewInformationParent(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStyle(context, attrs);
		setCustomFont(context, attrs);
	}

	public ParrotTextViewInformationParent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
		setStyle(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Set background according to the current theme.
	 * @param context
	 * @param attrs
	 */
	private void setStyle(Context context, AttributeSet attrs) {
		int theme = ThemeUtils.getTheme(context);
		// THEME_AUTOMATIC means the theme follows the device
		if (theme == ThemeUtils.THEME_AUTOMATIC) {
			theme = ThemeUtils.getRealAutomaticTheme();
		}
		// Theme 0, or any value not listed, leaves the background as the layout or style set it.
		switch (theme) {
		case 0:
			break;
		case ThemeUtils.THEME_DEFAULT:
			setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_group_item_selector_default));
			break;
		case ThemeUtils.THEME_BLACK:
			setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_group_item_selector_black));
			break;
		case ThemeUtils.THEME_BLUE:
			setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_group_item_selector_blue));
			break;
		case ThemeUtils.THEME_GREEN:
			setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_group_item_selector_green));
			break;
		case ThemeUtils.THEME_RED:
			setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_group_item_selector_red));
			break;
		default:
			break;
		}
	}

	/**
	 * Read the font attribute and apply the custom font.
	 * @param context
	 * @param attrs
	 */
	private void setCustomFont(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParrotFont);
		String customFont = a.getString(R.styleable.ParrotFont_parrotFont);
		// Any failure to create the typeface, such as a missing asset, is swallowed here, so the
		// view keeps its current typeface; recycle still runs afterwards.
		try {
			setCustomFont(context, customFont);
		} catch (Exception e) {}
		a.recycle();
	}

	/**
	 * Set the application font from assets.
	 * @param context
	 * @param asset
	 * @throws Exception 
	 */
	public void setCustomFont(Context context, String asset) throws Exception {
		// The asset path is fonts/ followed by the font_name string resource.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + getResources().getString(R.string.font_name));
		setTypeface(tf);
	}

	/**
	 * This function to resize bitmap, for example for shadow.
	 * @param bm
	 * @param newHeight
	 * @param newWidth
	 * @return
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Each scale factor is the target size over the source size. For a 200x50 bitmap with
		// newHeight 25 and newWidth 100, both factors are 0.5 and the result is 100x25. The height
		// argument comes before the width.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}
}
