/*
 * Custom Button that applies the app's font and themed backgrounds when it is inflated from XML.
 * The two- and three-argument constructors first run setCustomFont and then setSelectorStyle,
 * while the one-argument constructor keeps the platform defaults. On each layout and draw, the
 * theme's long shadow resource is decoded into the shadow field.
 */
package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

public class ParrotButton extends Button {

    Bitmap shadow = null;
    int startHeight = 0;

    public ParrotButton(Context context) {
        super(context);
    }

    public ParrotButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
        // Styling comes after the font, so the selector background and checkbox drawable are set
        // on top of whatever the super constructor built from XML.
        setSelectorStyle(context, attrs);
    }

    public ParrotButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
        setSelectorStyle(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        inflateShadows();
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        inflateShadows();
        super.onLayout(changed, left, top, right, bottom);
    }

    private void inflateShadows() {
        // The shadow resource is chosen again from the current context on each call, so a theme
        // change is picked up on the next layout or draw.
        shadow = BitmapFactory.decodeResource(getResources(), ThemeUtils.getThemeShadowLong(getContext()));
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ParrotFont);
        String customFont = typedArray.getString(R.styleable.ParrotFont_parrotFont);
        // When parrotFont is absent, the font stays as XML declared it; a failing typeface load is
        // swallowed so inflation never stops here.
        if (customFont != null) {
            try {
                setCustomFont(context, customFont);
            } catch (Exception ignored) {
            }
        }
        typedArray.recycle();
    }

    private void setSelectorStyle(Context context, AttributeSet attrs) {

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.style);
        boolean isTabHeader = typedArray.getBoolean(R.styleable.style_tabHeader, false);
        boolean isCheckBox = typedArray.getBoolean(R.styleable.style_checkBox, false);
        int style = ThemeUtils.getTheme(context);
        // THEME_AUTOMATIC is replaced by the concrete automatic theme before any comparison.
        if (style == ThemeUtils.THEME_AUTOMATIC) {
            style = ThemeUtils.getRealAutomaticTheme();
        }
        // Because && binds tighter than ||, this reads (theme non-zero and not a tab header) or
        // checkbox. For example, a tab header on theme 0 gets no selector, but a checkbox gets one
        // on any theme.
        if ((style) != 0 && !isTabHeader || (isCheckBox)) {//need special button style, but not for tab header
            setBackgroundResource(ThemeUtils.getAttrStyleId(context, R.attr.button_selector));
        }

        if (isCheckBox) {
            // The checkbox drawable goes in the right slot;
            // setCompoundDrawablesWithIntrinsicBounds also clears the left, top and bottom slots.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, ThemeUtils.getAttrStyleId(context, R.attr.checkbox_drawable), 0);
        }

        typedArray.recycle();

    }

    //setting custom typeface
    public void setCustomFont(Context context, String asset) throws Exception {
        // The typeface always comes from the asset path "fonts/" plus the font_name string
        // resource; createFromAsset throws if that asset is missing.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + getResources().getString(R.string.font_name));
        setTypeface(tf);
    }

}
