package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

/**
 * RelativeLayout that takes the theme's subgroup background, or the header colour when flagged as
 * a header.
 */
public class ParrotSubgroupLayout extends RelativeLayout {
    public ParrotSubgroupLayout(Context context) {
        super(context);
    }

    public ParrotSubgroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectorStyle(context, attrs);
    }

    public ParrotSubgroupLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSelectorStyle(context, attrs);
    }

    private void setSelectorStyle( Context context, AttributeSet attrs ) {

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.style);
        boolean isHeader = typedArray.getBoolean(R.styleable.style_header, false);
        int style = ThemeUtils.getTheme(context);
        if ( (style) == ThemeUtils.THEME_AUTOMATIC) {
            style = ThemeUtils.getRealAutomaticTheme();
        }
        // Theme 0 keeps the background declared in XML.
        if(style != 0) {
            setBackgroundResource(ThemeUtils.getSubgroupSelector(context));
            // This call must come after the selector. The solid header colour replaces it.
            if(isHeader)
                setBackgroundColor(getResources().getColor(ThemeUtils.getHeaderColor(context)));
        }
        typedArray.recycle();

    }
}
