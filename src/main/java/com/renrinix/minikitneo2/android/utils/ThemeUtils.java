/*
 * Maps theme codes to Android style resources, reads theme attributes from a Context, styles text
 * views and decodes downscaled bitmaps. The user's choice of theme comes from PrefUtils.
 * THEME_AUTOMATIC is resolved through the process-wide realAutomaticTheme, which
 * setRealAutomaticTheme must set before getThemeResId handles the automatic case; otherwise the
 * default style is used. A theme code can also be derived from a pi string by
 * extractThemeNubmerFromPi.
 */
package com.renrinix.minikitneo2.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemeUtils {

	public static final int THEME_AUTOMATIC = 1;
	public static final int THEME_DEFAULT = 2;
	public static final int THEME_BLACK = 3;
	public static final int THEME_BLUE = 4;
	public static final int THEME_GREEN = 5;
	public static final int THEME_RED = 6;

	// it can be THEME_DEFAULT, THEME_BLACK, THEME_BLUE, THEME_GREEN, THEME_RED
	public static volatile int realAutomaticTheme = THEME_DEFAULT;
	
	/**
	 * Matches the whole pi string: two word characters, four digits, a captured pair of digits,
	 * then at least one more character. For a made-up "AB123433X", the captured group is "33".
	 */
	final static String regex = "\\w{2}\\d{4}(\\d{2}).+";
	final static Pattern piPattern = Pattern.compile(regex);

	public static int getTheme(Context context) {
		return PrefUtils.getTheme(context);
	}
	
	public static void setRealAutomaticTheme(int theme) {
		realAutomaticTheme = theme;
	}
	
	public static int getRealAutomaticTheme() {
		return realAutomaticTheme;
	}

	/**
	 * THEME_AUTOMATIC is first swapped for realAutomaticTheme, and if that value is itself
	 * THEME_AUTOMATIC it still lands on the default style. Any code outside 1 to 6 returns 0,
	 * which is not a valid style id.
	 */
	public static int getThemeResId(MainActivity mainActivity, int themeId) {
		int resId = 0;
		if(themeId == THEME_AUTOMATIC) {
			themeId = realAutomaticTheme;
		}
		switch (themeId) {
		case THEME_AUTOMATIC:
		case THEME_DEFAULT:
			resId = R.style.AppThemeDefault;
			break;
		case THEME_BLACK:
			resId = R.style.AppThemeBlack;
			break;
		case THEME_BLUE:
			resId = R.style.AppThemeBlue;
			break;
		case THEME_GREEN:
			resId = R.style.AppThemeGreen;
			break;
		case THEME_RED:
			resId = R.style.AppThemeRed;
			break;
		default:
			break;
		}

		return resId;
		
	}
	
	public static void setIsThemeRestarting(Context context, boolean isRestarting) {
		PrefUtils.setIsRestartTheme(context, isRestarting);
	}
	
	public static boolean getIsThemeRestarting(Context context) {
		return PrefUtils.getIsRestartTheme(context);
	}
	
	public static TypedValue getThemeAttribute(Context context, int attrId) {
		TypedValue value = new TypedValue();
		// resolveAttribute with resolveRefs true follows references to the final value; null is
		// returned when the current theme does not define the attribute.
		if (context.getTheme().resolveAttribute(attrId, value, true)) {
			return value;
		}
		return null;
	}
	
	/**
	 * Returns THEME_DEFAULT unless the pattern matches and the captured digits are 16, 31, 32 or
	 * 33, which give black, red, green and blue. For "AB123433X", the code 33 yields THEME_BLUE.
	 */
	public static int extractThemeNubmerFromPi(String pi) {
		int themeNumber = THEME_DEFAULT;
        Matcher matcher = piPattern.matcher(pi);
        if (matcher.matches() && matcher.groupCount() ==  1) {
        	String themeCodeString = matcher.group(1);
        	try {
				int themeCode = Integer.valueOf(themeCodeString);
				switch (themeCode) {
				case 16: {
					themeNumber = THEME_BLACK;
					break;
				}
				case 33: {
					themeNumber = THEME_BLUE;
					break;
				}
				case 32: {
					themeNumber = THEME_GREEN;
					break;
				}
				case 31: {
					themeNumber = THEME_RED;
					break;
				}
				default:
					break;
				}
			} catch (NumberFormatException e) {
				
			}
        }
        return themeNumber;
	}
	
	public static int getThemeShadowLong(Context context) {
		int shadowRes = 0;
		if(context!=null) {
			int[] attrs = new int[] { R.attr.shadow_drawable_long };
			// Reads one attribute from the context's current theme. getResourceId returns 0 when
			// the theme leaves the attribute unset, and recycle() returns the TypedArray for
			// reuse, so the array must not be read after that call. The helpers below follow the
			// same pattern, and each returns 0 for a null context.
			TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
			shadowRes = ta.getResourceId(0, 0);
			ta.recycle();
		}
	    return shadowRes;
	}
	
	public static int getThemeShadowShort(Context context) {
		int shadowRes = 0;
		if(context!=null) {
			int[] attrs = new int[] { R.attr.shadow_drawable_short };
			TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
			shadowRes = ta.getResourceId(0, 0);
			ta.recycle();
			context.getResources().getDrawable(shadowRes);
		}
	    return shadowRes;
	}
	
	public static int getHeaderColor(Context context) {
		int res = 0;
		if(context!=null) {
			int[] attrs = new int[] { R.attr.dialog_header_bg };
			TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
			res = ta.getResourceId(0, 0);
			ta.recycle();
		}
	    return res;
	}
	
	public static int getSubgroupSelector(Context context) {
		int res = 0;
		if(context!=null) {
			int[] attrs = new int[] { R.attr.settings_subgroup_item_selector };
			TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
			res = ta.getResourceId(0, 0);
			ta.recycle();
		}
	    return res;
	}
	
	public static int getButtonSelector(Context context) {
		int res = 0;
		if(context!=null) {
			int[] attrs = new int[] { R.attr.button_selector };
			TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
			res = ta.getResourceId(0, 0);
			ta.recycle();
		}
	    return res;
	}
	
	/**
	 * General form of the helpers above for any attribute id.
	 */
	public static int getAttrStyleId(Context context, int attr) {
		int res = 0;
		if(context!=null) {
			int[] attrs = new int[] { attr };
			TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
			res = ta.getResourceId(0, 0);
			ta.recycle();
		}
	    return res;
	}
	
	/**
	 * A selected view gets the asset font fonts/<font_name>, created anew on every call, and an
	 * unselected view gets the default family in italic. The color state list is applied in both
	 * cases.
	 */
	public static void setTextSelectedUnselectedItalic(Context context, TextView textView) {
		if (textView.isSelected()) {
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.font_name));
			textView.setTypeface(tf);
		} else {
			textView.setTypeface(null, Typeface.ITALIC);
		}
		textView.setTextColor(context.getResources().getColorStateList(R.drawable.button_checkbox_text_selector_all));
	}
	
	/**
	 * Same styling as above, but chosen by isEnabled instead of isSelected.
	 */
	public static void setTextEnabledDisabledItalic(Context context, TextView textView) {
		if (textView.isEnabled()) {
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.font_name));
			textView.setTypeface(tf);
		} else {
			textView.setTypeface(null, Typeface.ITALIC);
		}
		textView.setTextColor(context.getResources().getColorStateList(R.drawable.button_checkbox_text_selector_all));
	}
	
	/**
	 * Doubles inSampleSize while both half dimensions divided by it still exceed the request, so
	 * the result is a power of two. Example: height 2000, width 1000, reqHeight 500, reqWidth 250
	 * give halves 1000 and 500; after one doubling, 1000 / 2 = 500 is not above 500, so the result
	 * is 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmapFromResource(Resources res,
	        int resId, int reqWidth, int reqHeight) {

	    // Read input dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // The first decode only fills outWidth and outHeight without allocating pixels, so the
	    // sample size can be chosen before the real decode.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);

	    // Set inSampleSize
	    options.inSampleSize = ThemeUtils.calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(res, resId, options);
	}

}
