package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

/**
 * TextView for settings sub-group rows that applies the app font, a themed row selector and
 * optional checkbox or radio drawables at inflation. The context field is kept so that
 * setCustomSelected and setCustomEnabled can hand it to ThemeUtils, which restyles the text after
 * the selected or enabled state changes. Only the XML constructors apply the font and styling.
 */
public class ParrotSubgroupTextView extends TextView implements View.OnClickListener {

    /**
     * It is set by every constructor and used by the state setters below.
     */
    Context context = null;

    //Sets selected behavior
    public void setCustomSelected( boolean selected ) {
        this.setSelected(selected);
        // The state is set before ThemeUtils runs, so the text style follows the new selected
        // value.
        ThemeUtils.setTextSelectedUnselectedItalic(context, this);
    }

    public void setCustomEnabled( boolean enabled ) {
        this.setEnabled(enabled);
        ThemeUtils.setTextEnabledDisabledItalic(context, this);
    }

    public ParrotSubgroupTextView(Context context) {
        super(context);
        this.context = context;
    }

    public ParrotSubgroupTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setCustomFont(context, attrs);
        setSelectorStyle(context, attrs);
    }

    public ParrotSubgroupTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setCustomFont(context, attrs);
        setSelectorStyle(context, attrs);
    }

    private void setSelectorStyle( Context context, AttributeSet attrs ) {

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.style);
        
        typedArray.getInteger(R.styleable.style_subgroupType, -1);
        boolean isCheckBoxLeft = typedArray.getBoolean(R.styleable.style_checkBoxLeft, false);
        boolean isCheckBox = typedArray.getBoolean(R.styleable.style_checkBox, false);
        boolean isRadioBtn = typedArray.getBoolean(R.styleable.style_radioButton, false);
        
                
        int style = ThemeUtils.getTheme(context);
        // THEME_AUTOMATIC is resolved to the concrete automatic theme first.
        if ( (style) == ThemeUtils.THEME_AUTOMATIC) {
            style = ThemeUtils.getRealAutomaticTheme();
        }
        
        // Theme 0 keeps the XML background and drawables. Otherwise each flagged drawable call
        // replaces all four compound drawables, so when several flags are set, the last one wins;
        // for example, checkBox with checkBoxLeft ends with only the left checkbox.
        if(style != 0) {
            setBackgroundResource(ThemeUtils.getAttrStyleId(context, R.attr.settings_subgroup_item_selector));

            if (isCheckBox) {
                setCompoundDrawablesWithIntrinsicBounds(0, 0, ThemeUtils.getAttrStyleId(context, R.attr.checkbox_drawable), 0);
            }
            if (isRadioBtn) {
                setCompoundDrawablesWithIntrinsicBounds(0, 0, ThemeUtils.getAttrStyleId(context, R.attr.ic_radiobutton_drawable_circle), 0);
            }
            if (isCheckBoxLeft) {
                setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getAttrStyleId(context, R.attr.checkbox_drawable), 0, 0, 0);
            }
       }
        
        typedArray.recycle();
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ParrotFont);
        String customFont = typedArray.getString(R.styleable.ParrotFont_parrotFont);
        // This runs whether or not parrotFont is set; the typeface comes from the font_name string
        // resource, and failures are swallowed.
        try {
            setCustomFont(context, customFont);
        }
        catch(Exception ignored){}

        typedArray.recycle();
    }

    //setting custom typeface
    public void setCustomFont(Context context, String asset) throws Exception {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + getResources().getString(R.string.font_name));
        setTypeface(tf);
    }

    @Override
    public void onClick(View v) {
        // The text style is re-applied from the current selected state of this view.
        ThemeUtils.setTextSelectedUnselectedItalic(this.getContext(), this);
    }
}
