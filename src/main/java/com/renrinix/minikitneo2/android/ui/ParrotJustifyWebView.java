/*
 * WebView that shows HTML text fully justified, with a CSS font, colour and size taken from XML.
 * proceedCustomAttrs collects the justify attributes, sets the font path and then renders any
 * initial text. setText builds the page from the current fields, so setFont and the colour and
 * size must be set before it to take effect. invalidate reports the first moment the loaded
 * content has a height to an optional OnDataLoadListener.
 */
package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.renrinix.minikitneo2.android.R;

/**
 *  WebView showing justified HTML text with a custom font, color and size.
 */
@Deprecated
public class ParrotJustifyWebView extends WebView {
    private String mTextColor;
    private String mFontString;
    private int mTextSize;
    private OnDataLoadListener mDataLoadListener;
    /**
     * Guards the one-shot load callback. It is reset by each setText call, so new content notifies
     * the listener again.
     */
    private boolean mDataLoaded = false;

    public ParrotJustifyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        proceedCustomAttrs(context, attrs);
    }

    public ParrotJustifyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        proceedCustomAttrs(context, attrs);
    }

    private void proceedCustomAttrs(Context context, AttributeSet attrs) {
        String text = null;
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.justify);
        int indexCount = arr.getIndexCount();
        // Only attributes actually present in XML are visited, so unset colour and size keep their
        // defaults of null and 0, and those CSS rules are left out.
        for (int i = 0; i < indexCount; i++) {
            int attr = arr.getIndex(i);
            switch (attr) {
                case R.styleable.justify_justifyTextColor:
                    mTextColor = convertColorToHex(arr.getColor(attr, 0));
                    break;
                case R.styleable.justify_justifyTextSize:
                    mTextSize = arr.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.justify_justifyText:
                    // Shown once the font is set below.
                    text = arr.getString(attr);
                    break;
                default:
                    break;
            }
        }
        arr.recycle();

        arr = context.obtainStyledAttributes(attrs, R.styleable.ParrotFont);
        String customFont = arr.getString(R.styleable.ParrotFont_parrotFont);
        // When parrotFont is absent, the font_name resource is used, so a font-face rule is always
        // present here.
        if(customFont == null) { //set default font if not set in xml
            customFont = getResources().getString(R.string.font_name);
        }
        setFont(customFont);
        arr.recycle();
        if (text != null) {
            setText(text);
        }
    }

    

    public void setText(String text) {
        // Clearing the flag lets invalidate fire onLoadComplete again once this new page has a
        // height.
        mDataLoaded = false;
        StringBuilder builder = new StringBuilder(100);
        builder.append("<html><head><style type=\"text/css\">");
        if (!TextUtils.isEmpty(mFontString)) {
            builder.append("@font-face {font-family: CustomFont;src: url(\"file:///android_asset/" + mFontString + "\")}");
        }
        builder.append("body { text-align: justify;");
        if (!TextUtils.isEmpty(mFontString)) {
            builder.append(" font-family: CustomFont;");
        }
        if (!TextUtils.isEmpty(mTextColor)) {
            builder.append(" color: " + mTextColor + ";");
        }
        if (mTextSize != 0) {
            // A size of 0 means unset and leaves the WebView's default font size.
            builder.append(" font-size: " + mTextSize + "px;");
        }
        builder.append(" }</style><body>" + text + "</body></html>");
        // With a null base URL, the CSS url still points at android_asset explicitly.
        loadDataWithBaseURL(null, builder.toString(), "text/html", "utf-8", null);
        // The parent background shows through.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setFont(String assetFont) {
        // Only the path is stored; the page picks it up on the next setText.
        this.mFontString = "fonts/" + assetFont;
    }

    public static String convertColorToHex(int color) {
        // The mask drops the alpha byte, so 0x80336699 becomes "#336699" and any transparency is
        // lost in the CSS.
        return String.format("#%06X", (0xFFFFFF & color));
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Notifies the listener once, when the loaded content first gets a height
        if (getContentHeight() > 0 && mDataLoadListener != null && !mDataLoaded) {
            mDataLoaded = true;
            // buildLayer is only called on API 12 and above; older devices skip it and still get
            // the callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                buildLayer();
            }
            mDataLoadListener.onLoadComplete();
        }
    }

    public void setOnDataLoadListener(OnDataLoadListener listener) {
        this.mDataLoadListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnDataLoadListener {
        void onLoadComplete();
    }
    
}
