/*
 * ImageButton that swaps in a theme-specific background for buttons flagged questionButton in XML.
 * The theme comes from ThemeUtils, and an automatic theme is first resolved to a concrete one, so
 * the same XML yields a different drawable for each theme.
 */
package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

public class ParrotImageButton extends ImageButton {
    public ParrotImageButton(Context context) {
        super(context);
    }

    public ParrotImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectorStyle(context, attrs);
    }

    public ParrotImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSelectorStyle(context, attrs);
    }

    private void setSelectorStyle( Context context, AttributeSet attrs ) {

        // The style attributes are read once, and the array is recycled at the end of the method
        // after the background choice.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.style);
        // Buttons other than question buttons are never changed here.
        boolean isQuestion = typedArray.getBoolean(R.styleable.style_questionButton, false);
        // The stored theme is read when the view is built, so a later theme change does not
        // restyle this view.
        int theme = ThemeUtils.getTheme(context);
        // THEME_AUTOMATIC is resolved to the concrete automatic theme first.
        if ( (theme) == ThemeUtils.THEME_AUTOMATIC) {
            theme = ThemeUtils.getRealAutomaticTheme();
        }
        // A resolved theme of -1 skips the switch entirely and keeps the background declared in
        // XML.
        if (theme != -1) {
            // THEME_DEFAULT to THEME_RED each map to one question background. Any other value,
            // including 0, leaves the background as declared.
            switch (theme) {
                case ThemeUtils.THEME_DEFAULT:
                    if(isQuestion)
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.button_question_default));
                    break;
                case ThemeUtils.THEME_BLACK:
                    if(isQuestion)
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.button_question_black));
                    break;
                case ThemeUtils.THEME_BLUE:
                    if(isQuestion)
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.button_question_blue));
                    break;
                case ThemeUtils.THEME_GREEN:
                    if(isQuestion)
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.button_question_green));
                    break;
                case ThemeUtils.THEME_RED:
                    if(isQuestion)
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.button_question_red));
                    break;
                default:
                    break;
            }
        }
        // Recycling happens after the switch because isQuestion is already copied out of the
        // array.
        typedArray.recycle();

    }

}
