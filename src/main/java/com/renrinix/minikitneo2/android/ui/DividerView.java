package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

/**
 * Divider drawn with the theme's long shadow as its background. With the margin flag on, its
 * negative bottom margin lets the next view start where the divider starts.
 */
public class DividerView extends View {

	Boolean isUseMargin = true;
	Drawable shadowDrawable = null;
	private static boolean called = false;
 	
	public DividerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundResource(ThemeUtils.getThemeShadowLong(context));

		shadowDrawable = getResources().getDrawable(ThemeUtils.getThemeShadowLong(context));
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.style);
		// overlap holds the margin flag. When the attribute is absent, the overlap stays
		// on.
		isUseMargin = typedArray.getBoolean(R.styleable.style_overlap, true);
		typedArray.recycle();
	}
	
	// Clears the margins; with isUseMargin the view overlaps the next one by its own height
    private void applyMargins() {
		// The parent must supply MarginLayoutParams, or Class.cast throws ClassCastException.
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) ViewGroup.MarginLayoutParams.class.cast(getLayoutParams());
		// A new layout is asked for only when a margin changes, so that layout settles.
		boolean changed = marginLayoutParams.topMargin != 0 || marginLayoutParams.leftMargin != 0 || marginLayoutParams.rightMargin != 0
				|| (isUseMargin && marginLayoutParams.bottomMargin != -getHeight());
		marginLayoutParams.topMargin = 0;
		if(isUseMargin)
			marginLayoutParams.bottomMargin = -getHeight();
		marginLayoutParams.leftMargin = 0;
		marginLayoutParams.rightMargin = 0;
		if(changed)
			setLayoutParams(marginLayoutParams);
		if(getHeight() != 0)
			called = true;
    }
    
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// getHeight() is 0 until the first layout, so the margins are set again here with the real
		// height.
		applyMargins();
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		applyMargins();
	}
	
}
