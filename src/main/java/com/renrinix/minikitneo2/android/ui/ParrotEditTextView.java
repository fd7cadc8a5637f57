/*
 * EditText that loads the app's font from assets when it is inflated from XML with a parrotFont
 * attribute. The one-argument constructor leaves the platform typeface in place.
 */
package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.renrinix.minikitneo2.android.R;

public class ParrotEditTextView extends EditText {

    public ParrotEditTextView(Context context) {
        super(context);
    }

    public ParrotEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public ParrotEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ParrotFont);
        String customFont = typedArray.getString(R.styleable.ParrotFont_parrotFont);
        // Without parrotFont the typeface is left unchanged; any load failure is swallowed so that
        // inflation continues.
        if (customFont != null) {
            try {
                setCustomFont(context, customFont);
            } catch (Exception ignored) {
            }
        }
        typedArray.recycle();
    }

    //setting custom typeface
    public void setCustomFont(Context context, String asset) throws Exception {
        // The typeface is built from "fonts/" plus the font_name string resource.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + getResources().getString(R.string.font_name));
        setTypeface(tf);
    }

}
