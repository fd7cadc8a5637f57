package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

/**
 * LinearLayout with a theme-dependent background. Only the attribute constructor applies the
 * styling.
 */
public class ParrotSubgroupLinearLayout extends LinearLayout {
    public ParrotSubgroupLinearLayout(Context context) {
        super(context);
    }

    public ParrotSubgroupLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectorStyle(context, attrs);
    }

    private void setSelectorStyle( Context context, AttributeSet attrs ) {

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.style);
        int style = ThemeUtils.getTheme(context);
        boolean isRingtoneBgLaoyut = typedArray.getBoolean(R.styleable.style_ringtoneBackground, false);
        if ( (style) == ThemeUtils.THEME_AUTOMATIC) {
            style = ThemeUtils.getRealAutomaticTheme();
        }
        // The ringtone flag takes priority over the theme, even under theme 0.
        if(isRingtoneBgLaoyut)
            setBackgroundResource(ThemeUtils.getAttrStyleId(context, R.attr.settings_ringtone_background));
        else if(style != 0) {
            // THEME_DEFAULT to THEME_RED each set one solid colour. Other values leave the XML
            // background.
            switch (style) {
                case ThemeUtils.THEME_DEFAULT:
                    setBackgroundColor(getResources().getColor(R.color.white_semialpha));
                    break;

                case ThemeUtils.THEME_BLACK:
                    setBackgroundColor(getResources().getColor(R.color.style_black_light));
                    break;

                case ThemeUtils.THEME_BLUE:
                    setBackgroundColor(getResources().getColor(R.color.style_blue_light));
                    break;

                case ThemeUtils.THEME_GREEN:
                    setBackgroundColor(getResources().getColor(R.color.style_green_light));
                    break;

                case ThemeUtils.THEME_RED:
                    setBackgroundColor(getResources().getColor(R.color.style_red_light));
                    break;
                default:
                    break;
            }

        }
        typedArray.recycle();

    }


}
