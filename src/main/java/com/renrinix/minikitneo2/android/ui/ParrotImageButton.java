package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

/**
 * ImageButton whose question-style variant gets a theme-coloured background.
 */
public class ParrotImageButton extends ImageButton {
    /**
     * An instance built in code keeps its XML or default background.
     */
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

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.style);
        // Style index 10 marks a question button. Other buttons are never changed here.
        boolean isQuestion = typedArray.getBoolean(10, false);
        int theme = ThemeUtils.getTheme(context);
        // Theme 1 is resolved to the concrete automatic theme first.
        if ( (theme) == 1) {
            theme = ThemeUtils.getRealAutomaticTheme();
        }
        if (theme != -1) {
            // Themes 2 to 6 each map to one question background. Any other value, including 0,
            // leaves the background as declared.
            switch (theme) {
                case 2:
                    if(isQuestion)
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.button_question_default));
                    break;
                case 3:
                    if(isQuestion)
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.button_question_black));
                    break;
                case 4:
                    if(isQuestion)
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.button_question_blue));
                    break;
                case 5:
                    if(isQuestion)
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.button_question_green));
                    break;
                case 6:
                    if(isQuestion)
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.button_question_red));
                    break;
                default:
                    break;
            }
        }
        typedArray.recycle();

    }

}
