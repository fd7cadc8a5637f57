/*
 * A ToggleButton that picks a background selector, based on the theme, for a start/stop or
 * auto-reply button and loads the shared app font. setSelectorStyle reads the style attributes
 * once at construction and records whether this is an auto-reply button. onDraw then writes that
 * button's bottom edge into a static field shared by all instances, and other views read it
 * through getBottomCanvas. The value is 0 until an auto-reply button has drawn at least once.
 */
package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

public class ParrotToggleButton extends ToggleButton {
    /**
     * Static, so every instance shares one value, and the last auto-reply button to draw
     * overwrites it.
     */
    static float bottom;
    private static float canvasH;
    /**
     * Set only by the attribute constructors; a button built without attributes keeps false and
     * never writes its bottom edge.
     */
    boolean isAutoReply = false;
	public ParrotToggleButton(Context context) {
		super(context);
	}

	public ParrotToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSelectorStyle(context, attrs);
        // The font path comes from the font_name string resource, so no asset name is passed.
        setCustomFont(context, null);
	}

	public ParrotToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSelectorStyle(context, attrs);
        setCustomFont(context, null);
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getBottom is this button's bottom edge in its parent's coordinates, read again on every
        // draw so it follows layout changes.
        if(isAutoReply){
            canvasH = canvas.getHeight();
            bottom = getBottom();
        }
    }

    public static float getBottomCanvas() {
        return bottom;
    }

	/**
	 * Set background selector according to the theme and button kind.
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
        isAutoReply = a.getBoolean(R.styleable.style_autoReplyButton, false);
        boolean isStartStop = a.getBoolean(R.styleable.style_startStopButton, false);
		// When both startStopButton and autoReplyButton are true, the auto-reply selector is set
		// second and wins. Theme 0, an unknown theme, or neither flag leaves the background
		// unchanged.
		switch(theme) {
		case 0:
            break;
		case ThemeUtils.THEME_DEFAULT:
            if (isStartStop) {
                setBackgroundDrawable(getResources().getDrawable(R.drawable.main_screen_start_default_selector));
            }
            if (isAutoReply) {
                setBackgroundDrawable(getResources().getDrawable(R.drawable.main_screen_auto_reply_button_default_selector));
            }
            break;
		case ThemeUtils.THEME_BLACK:
            if (isStartStop) {
                setBackgroundDrawable(getResources().getDrawable(R.drawable.main_screen_start_black_selector));
            }
            if (isAutoReply) {
                setBackgroundDrawable(getResources().getDrawable(R.drawable.main_screen_auto_reply_button_black_selector));
            }
            break;
		case ThemeUtils.THEME_BLUE:
            if (isStartStop) {
                setBackgroundDrawable(getResources().getDrawable(R.drawable.main_screen_start_blue_selector));
            }
            if (isAutoReply) {
                setBackgroundDrawable(getResources().getDrawable(R.drawable.main_screen_auto_reply_button_blue_selector));
            }
            break;
		case ThemeUtils.THEME_GREEN:
            if (isStartStop) {
                setBackgroundDrawable(getResources().getDrawable(R.drawable.main_screen_start_green_selector));
            }
            if (isAutoReply) {
                setBackgroundDrawable(getResources().getDrawable(R.drawable.main_screen_auto_reply_button_green_selector));
            }
            break;
		case ThemeUtils.THEME_RED:
            if (isStartStop) {
                setBackgroundDrawable(getResources().getDrawable(R.drawable.main_screen_start_red_selector));
            }
            if (isAutoReply) {
                setBackgroundDrawable(getResources().getDrawable(R.drawable.main_screen_auto_reply_button_red_selector));
            }
            break;
			default:
				break;
		}
		a.recycle();
	}

	/**
	 * Set the application font from assets.
	 */
	public void setCustomFont(Context context, String asset) {
        // Failures are printed and swallowed, so a missing font leaves the default typeface and
        // construction still completes.
        try {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + getResources().getString(R.string.font_name));
            setTypeface(tf);
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

}
