/*
 * Draws a battery gauge: a ring whose coloured arc grows clockwise from the bottom with the
 * charge, a small vertical bar that shows its colour only over the charged share, the bg_battery
 * bitmap laid over them, and the percentage text in the middle. The bitmap's intrinsic height
 * fixes the design size. Geometry is written in a 346-unit design space: outerScale turns it into
 * bitmap pixels and scale turns bitmap pixels into view pixels. setBatteryLevel updates the value,
 * arc sweep, cover height and colours, while onSizeChanged recomputes every bound through
 * setupBounds. onDraw only paints the shapes that these two paths store.
 */
package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.renrinix.minikitneo2.android.R;

public class BatteryLevelIndicator extends View {
    public static final String TAG = BatteryLevelIndicator.class.getSimpleName();
    private Paint barPaint;
    private Paint textPaint;
    private Paint backgroundPaint;
    private Paint squareIndicatorPaint;
    private Paint backgroundSquareIndPaint;
    private int layout_height = 0;
    private int layout_width = 0;
    private int paddingTop = 5;
    private int paddingBottom = 5;
    private int paddingLeft = 5;
    private int paddingRight = 5;
    private int mTextColor;
    private float textSize = 40;
    private float DEFAULT_TEXT_OFFSET = 10f;
    private int barColor;
    private int barColorGreen;
    private int barColorGreenDark;
    private int barColorOrange;
    private int barColorRed;
    private int bgColorLight;
    private int bgColorDark;
    private float barWidth = 20;
    /**
     * Ratio of the laid-out width to the bitmap's intrinsic height; it stays 1 until the first
     * layout.
     */
    private float scale = 1;
    private float originalBarWidth;
    private float arcOffset;
    /**
     * Taken from the drawable's intrinsic height and used both as the design width and as the size
     * onMeasure asks for.
     */
    private float originalViewWidth;
    /**
     * Bitmap pixels per design unit: a 346-pixel-tall bitmap gives 1, so the bar is 16 and the arc
     * inset 22.
     */
    private float outerScale;
    private float centerX;
    private float centerY;

    /**
     * Percentage stored by setBatteryLevel, never below 0; calculateVerticalProgress reads it to
     * size the cover rectangle.
     */
    private int batteryValue;

    /**
     * Sweep of the coloured arc in degrees, 360 at 100 percent.
     */
    float progress;
    private RectF circleBounds;
    private RectF squareIndBounds;
    private RectF squareIndProgressBounds;
    private final String DEFAULT_LEVEL_STRING = "0%";
    private String batLevelString = DEFAULT_LEVEL_STRING;
    private Bitmap bgBitmap;
    /**
     * Half the spare width or height of a non-square view, so the bitmap is centred on the same
     * square the ring uses.
     */
    private int xBgOffset;
    private int yBgOffset;


    public BatteryLevelIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        progress = 0;
        circleBounds = new RectF();
        squareIndBounds = new RectF();
        squareIndProgressBounds = new RectF();

        // The drawable is loaded only to read its intrinsic height; the bitmap used for drawing is
        // decoded separately below.
        Drawable dr = getResources().getDrawable(R.drawable.bg_battery);
        originalViewWidth = dr.getIntrinsicHeight();
        outerScale = originalViewWidth / 346;
        // Bar width in bitmap pixels; setupBounds multiplies it by scale once the view size is
        // known.
        originalBarWidth = 16 * outerScale;

        barWidth = originalBarWidth;
        arcOffset = 22 * outerScale;

        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_battery);

        initColors();

        barColor = barColorGreen;
        barPaint = new Paint();
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        /* Text Paint */
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Chronometer, 0, 0);
        // Text colour and size come from the Chronometer styleable attributes, the same ones the
        // timer view reads; an absent colour gives black and an absent size gives 0. recycle in
        // finally returns the array even if a lookup throws.
        try {
            mTextColor = typedArray.getColor(R.styleable.Chronometer_chronometerTextColor, Color.BLACK);
            textSize = typedArray.getDimension(R.styleable.Chronometer_chronometerTextSize, 0);
        } finally {
            typedArray.recycle();
        }
        textPaint = new Paint();
        textPaint.setColor(mTextColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/IdealSans-Book.otf");
        textPaint.setTypeface(typeFace);

        // Background ring paint; setupBounds makes its stroke wider than the bar's so it shows
        // past both edges of the coloured arc.
        backgroundPaint = new Paint();
        backgroundPaint.setColor(bgColorLight);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeWidth(barWidth);


        squareIndicatorPaint = new Paint();
        squareIndicatorPaint.setColor(barColor);
        squareIndicatorPaint.setStyle(Paint.Style.FILL);
        squareIndicatorPaint.setAntiAlias(true);

        // Dark fill laid over the top part of the square indicator to hide the uncharged share.
        backgroundSquareIndPaint = new Paint();
        backgroundSquareIndPaint.setColor(bgColorDark);
        backgroundSquareIndPaint.setStyle(Paint.Style.FILL);
        backgroundSquareIndPaint.setAntiAlias(true);
    }

    /**
     * Reads the palette from colour resources; it must run before the paints below take their
     * colours.
     */
    private void initColors() {
        mTextColor = getResources().getColor(R.color.primary_text_color);
        barColorGreen = getResources().getColor(R.color.indicator_green);
        barColorGreenDark = getResources().getColor(R.color.indicator_green_dark);
        barColorOrange = getResources().getColor(R.color.indicator_orange);
        barColorRed = getResources().getColor(R.color.indicator_red);
        bgColorLight = getResources().getColor(R.color.main_app_bg_light);
        bgColorDark = getResources().getColor(R.color.main_app_bg);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Android measures angles clockwise from three o'clock, so a start of 90 puts the bar's
        // origin at the bottom of the ring.
        canvas.drawArc(circleBounds, 0, 360, false, backgroundPaint);
        canvas.drawArc(circleBounds, 90, progress, false, barPaint);
        // Order matters: the coloured rectangle, then the dark cover over its empty top, then the
        // bitmap over both, and the text last.
        canvas.drawRect(squareIndBounds, squareIndicatorPaint);
        canvas.drawRect(squareIndProgressBounds, backgroundSquareIndPaint);
        canvas.drawBitmap(bgBitmap, 0 + xBgOffset, 0 + yBgOffset, null);
        canvas.drawText(batLevelString, centerX, centerY, textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layout_width = w;
        layout_height = h;
        setupBounds();
        invalidate();
    }

    /**
     * Centres a square of side min(width, height) by splitting the spare length into extra padding
     * on both sides; a 400x300 view gives xOffset 100, so 50 is added on the left and 50 on the
     * right.
     */
    private void setupBounds() {
        final int minValue = Math.min(layout_width, layout_height);
        int xOffset = layout_width - minValue;
        int yOffset = layout_height - minValue;

        xBgOffset = xOffset / 2;
        yBgOffset = yOffset / 2;

        paddingTop = this.getPaddingTop() + (yOffset / 2);
        paddingBottom = this.getPaddingBottom() + (yOffset / 2);
        paddingLeft = this.getPaddingLeft() + (xOffset / 2);
        paddingRight = this.getPaddingRight() + (xOffset / 2);

        int width = getWidth();
        int height = getHeight();

        // Example: a 346-pixel bitmap laid out 692 wide gives scale 2 and a 32-pixel bar; the
        // background ring gets 36, which is 2 pixels past each edge.
        scale = width / originalViewWidth;

        barWidth = originalBarWidth * scale;
        barPaint.setStrokeWidth(barWidth);
        backgroundPaint.setStrokeWidth(barWidth + 4);


        // Insetting by half the stroke keeps the stroke inside the bounds, because Android centres
        // a stroke on its path.
        float circleBoundsOffset = barWidth / 2 + arcOffset;
        circleBounds = new RectF(paddingLeft + circleBoundsOffset,
                paddingTop + circleBoundsOffset,
                width - paddingRight - circleBoundsOffset,
                height - paddingBottom - circleBoundsOffset);


        Rect textBounds = new Rect();
        // The text position is measured only here, from the string current at the last size
        // change; setBatteryLevel does not re-measure it.
        float textOffset = DEFAULT_TEXT_OFFSET * scale * outerScale;
        textPaint.getTextBounds(batLevelString, 0, (batLevelString.length()), textBounds);
        centerX = (layout_width / 2) - Math.abs(textBounds.exactCenterX()) + textOffset;
        centerY = (layout_height / 2) + Math.abs(textBounds.exactCenterY());

        // Outer rectangle of the vertical gauge at (90, 146), 26 by 49 design units, mapped to
        // view pixels through outerScale and scale.
        float squareIndLeftBg = 90 * scale * outerScale;
        float squareIndTopBg = 146 * scale * outerScale;
        float squareIndWidthBg = 26 * scale * outerScale;
        float squareIndHeightBg = 49 * scale * outerScale;
        squareIndBounds = new RectF(this.paddingLeft + squareIndLeftBg,
                this.paddingTop + squareIndTopBg,
                this.paddingLeft + squareIndLeftBg + squareIndWidthBg,
                this.paddingTop + squareIndTopBg + squareIndHeightBg);


        // Rebuilds the cover rectangle with the new scale and paddings for the stored
        // batteryValue.
        calculateVerticalProgress();
    }

    /**
     * Builds the dark cover over the inner gauge area at (92, 153), 22 by 40 design units,
     * reaching down from the top by the uncharged fraction. For example, a batteryValue of 60
     * covers 40 * 0.4 = 16 units, so the lower 60 percent shows the bar colour.
     */
    private void calculateVerticalProgress() {
        float squareIndLeft = 92 * scale * outerScale;
        float squareIndTop = 153 * scale * outerScale;
        float squareIndWidth = 22 * scale * outerScale;
        float squareIndHeight = 40 * scale * outerScale;

        squareIndTop = (int) squareIndTop;
        float progressHeight = squareIndHeight - (batteryValue / 100f) * squareIndHeight;

        squareIndProgressBounds = new RectF(paddingLeft + squareIndLeft,
                paddingTop + squareIndTop,
                paddingLeft + squareIndLeft + squareIndWidth,
                paddingTop + squareIndTop + progressHeight);
    }


    /**
     * Asks for a square the size of the bitmap's intrinsic height, takes EXACTLY sizes as given
     * and caps the request at AT_MOST limits.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int) originalViewWidth;
        int desiredHeight = (int) originalViewWidth;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    /**
     * Maps a level to a percentage as level * 10 + 10, so 0 gives 10% and 9 gives 100%. Levels of
     * -2 or lower give a negative result, which is clamped to 0; there is no upper clamp.
     */
    public void setBatteryLevel(int level) {

        int val = level * 10 + 10;
        if (val < 0) val = 0;
        batteryValue = val;
        batLevelString = val + "%";
        calculateProgress(val);
        // Runs before invalidate so onDraw sees the new cover height; it uses the scale and
        // paddings from the last layout.
        calculateVerticalProgress();
        barColor = getProgressColor(val);
        barPaint.setColor(barColor);
        squareIndicatorPaint.setColor(barColor);

        invalidate();
    }

    /**
     * Integer arithmetic: 60 gives 21600 / 100 = 216 degrees, and the result is then widened to
     * float.
     */
    private void calculateProgress(int val) {
        // max value = 100 -> 360
        progress = (val * 360) / 100;
    }

    /**
     * Thresholds: 75 and up is green, 50 to 74 dark green, 25 to 49 orange and 0 to 24 red.
     */
    private int getProgressColor(int val) {
        if (val >= 75)
            return barColorGreen;
        else if (val >= 50)
            return barColorGreenDark;
        else if (val >= 25)
            return barColorOrange;
        else if (val >= 0)
            return barColorRed;
        else
            return barColorGreen;
    }
}
