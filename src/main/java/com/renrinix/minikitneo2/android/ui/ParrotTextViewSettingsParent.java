package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

/**
 * Settings row TextView. It has a themed background, an optional per-view background, and a
 * full-width shadow drawn at its top.
 */
public class ParrotTextViewSettingsParent extends TextView {

	Bitmap shadow = null;
	int height = 0;
	Integer customBgResId = null;
	Boolean isHideShadow = false;
	Paint paint = new Paint();

	/**
	 * Reads no attributes, so customBgResId stays null and the shadow is not hidden.
	 */
	public ParrotTextViewSettingsParent(Context context) {
		super(context);
	}

	public ParrotTextViewSettingsParent(Context context, AttributeSet attrs) {
		super(context, attrs);
		// readCustomBg must run before setStyle. setStyle unboxes customBgResId, and a null value
		// would throw NullPointerException.
		readCustomBg(context, attrs);
		setStyle(context, attrs);
		setCustomFont(context, attrs);
		readHideShadow(context, attrs);
	}

	public ParrotTextViewSettingsParent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Same order rule as the two-argument constructor: readCustomBg before setStyle.
		readCustomBg(context, attrs);
		setCustomFont(context, attrs);
		setStyle(context, attrs);
		readHideShadow(context, attrs);
	}

	/**
	 * Draw shadow under view unless it is hidden.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The shadow is loaded in onLayout, which runs before the first draw. It is drawn at
		// (0,0), the top edge.
		if (!isHideShadow) {
			canvas.drawBitmap(shadow, 0, 0, paint);
		}
	}

	/**
	 * Set style.
	 * @param context
	 * @param attrs
	 */
	private void setStyle(Context context, AttributeSet attrs) {
		int theme = ThemeUtils.getTheme(context);
		// THEME_AUTOMATIC means the theme follows the device
		if (theme == ThemeUtils.THEME_AUTOMATIC) {
			theme = ThemeUtils.getRealAutomaticTheme();
		}
		if (theme != 0) {
			setBackgroundResource(ThemeUtils.getAttrStyleId(context, R.attr.settings_group_item_selector));
		}
		// Applied after the theme selector, so a SettingsItems customBackground overrides it. A
		// value of 0 means none was given.
		if (customBgResId != 0) {
			setBackgroundResource(customBgResId);
		}
	}

	/**
	 * Get attr, if shadow need hide, return true.
	 * @param context
	 * @param attrs
	 */
	private void readHideShadow(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsItems);
		// A missing attribute gives false, so the shadow is shown.
		isHideShadow  = a.getBoolean(R.styleable.SettingsItems_hideShadow, false);
		a.recycle();
	}

	/**
	 * Get attr for is needed change bg.
	 * @param context
	 * @param attrs
	 * @return
	 */
	private Integer readCustomBg(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsItems);
		customBgResId = a.getResourceId(R.styleable.SettingsItems_customBackground, 0);
		a.recycle();
		return customBgResId;
	}

	/**
	 * Read the font attribute and apply the custom font.
	 * @param context
	 * @param attrs
	 */
	private void setCustomFont(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParrotFont);
		String customFont = a.getString(R.styleable.ParrotFont_parrotFont);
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
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + getResources().getString(R.string.font_name));
		setTypeface(tf);
	}

	/**
	 * Load the shadow bitmap scaled to the view width.
	 */
	private void inflateSources() {
		// Loaded only once, so later width changes do not rescale it. For example, a 10x6 shadow
		// on a 480 px view becomes 480x6.
		if (shadow == null) {
			shadow = BitmapFactory.decodeResource(getResources(), ThemeUtils.getThemeShadowLong(getContext()));
			// getWidth() must be positive here, because createScaledBitmap rejects a zero width.
			shadow = Bitmap.createScaledBitmap(shadow, getWidth(), shadow.getHeight(), false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		inflateSources();
	}
}
