/*
 * TextView that always applies a typeface from assets, taking parrotFont or else the font_name
 * resource, and optionally sets header or spinner-item backgrounds from the style attributes. All
 * of this work happens in the XML constructors; the one-argument constructor keeps the platform
 * typeface.
 */
package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renrinix.minikitneo2.android.R;

public class ParrotTextView extends TextView {
    public ParrotTextView(Context context) {
        super(context);
    }

    public ParrotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFontAndTextColor(context, attrs);
    }

    public ParrotTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFontAndTextColor(context, attrs);
    }

    private void setCustomFontAndTextColor(Context context, AttributeSet attrs) {

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ParrotFont);
        String customFont = null;
        if (typedArray != null) {
            // An index count of zero means no ParrotFont attribute was set, so customFont stays
            // null and the default font name is used.
            if (typedArray.getIndexCount() > 0) {
                try {
                    customFont = typedArray.getString(R.styleable.ParrotFont_parrotFont);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            typedArray.recycle();
        }

        // This fallback also covers a null TypedArray or a failed getString.
        if (customFont == null) {
            customFont = getResources().getString(R.string.font_name);
        }

        setCustomFont(customFont);
        setCustomFont(customFont);

        typedArray = context.obtainStyledAttributes(attrs, R.styleable.style);
        // headerColor is read as a raw colour integer. -1 means unset.
        int dialogBg = typedArray.getInteger(R.styleable.style_headerColor, -1);
        boolean isHeader = typedArray.getBoolean(R.styleable.style_header, false);
        // The colour is applied only when the view is also flagged as a header.
        if (dialogBg != -1 && isHeader) {
            this.setBackgroundColor(dialogBg);
        }


        boolean spinnerDropDown = typedArray.getBoolean(R.styleable.style_spinnerItem, false);

        if (spinnerDropDown) {

        	// spinnerItemBackground holds the background resource, with -1 when absent. It is used
        	// only for spinner drop-down items.
        	int bg = typedArray.getResourceId(R.styleable.style_spinnerItemBackground, -1);
        	
            if (bg != -1) {
    			setBackgroundResource(bg);
            }
            
        }

        typedArray.recycle();

    }

    /**
     * An asset that fails to load falls back to font_name. If that asset also fails, the exception
     * from createFromAsset is not caught here.
     */
    public void setCustomFont(String customFont) {
        Typeface tf;
        try {
            tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + customFont);
        } catch (Exception e) {
            String defaultFont = getResources().getString(R.string.font_name);
            tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + defaultFont);
        }
        setTypeface(tf);
    }
}
