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

        // Theme 1 is resolved to the concrete automatic theme before the switch.
        int style = ThemeUtils.getTheme(context);
        if ((style) == 1) {
            style = ThemeUtils.getRealAutomaticTheme();
        }
        if (style != -1) {
            // Themes 2 to 6 each select one seek bar drawable. Other values keep the drawable from
            // XML or the default style.
            switch (style) {
                case 2:
                    setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar));
                    break;
                case 3:
                    setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar_black));
                    break;
                case 4:
                    setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar_blue));
                    break;
                case 5:
                    setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar_green));
                    break;
                case 6:
                    setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar_red));
                    break;
                default:
                    break;
            }
        }
    }

}
