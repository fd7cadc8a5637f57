package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

/**
 * ProgressBar that takes a theme-coloured seek bar drawable.
 */
public class ParrotProgressBar extends ProgressBar {
    public ParrotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectorStyle(context, attrs);
    }

    public ParrotProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSelectorStyle(context, attrs);
    }

    private void setSelectorStyle(Context context,  AttributeSet attrs) {

        // THEME_AUTOMATIC is resolved to the concrete automatic theme before the switch.
        int style = ThemeUtils.getTheme(context);
        if ((style) == ThemeUtils.THEME_AUTOMATIC) {
            style = ThemeUtils.getRealAutomaticTheme();
        }
        if (style != -1) {
            // THEME_DEFAULT to THEME_RED each select one seek bar drawable. Other values keep the
            // drawable from XML or the default style.
            switch (style) {
                case ThemeUtils.THEME_DEFAULT:
                    setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar));
                    break;
                case ThemeUtils.THEME_BLACK:
                    setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar_black));
                    break;
                case ThemeUtils.THEME_BLUE:
                    setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar_blue));
                    break;
                case ThemeUtils.THEME_GREEN:
                    setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar_green));
                    break;
                case ThemeUtils.THEME_RED:
                    setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar_red));
                    break;
                default:
                    break;
            }
        }
    }

}
