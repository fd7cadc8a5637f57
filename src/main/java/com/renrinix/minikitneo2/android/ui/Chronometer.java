/*
 * Draws a countdown ring: a coloured arc that starts at twelve o'clock, runs clockwise and shrinks
 * as time passes, the bg_parking_timer bitmap over it, the remaining time in the centre and a
 * label with the starting length. A length is loaded with setTime or init and run with start or
 * resume. Running drives two clocks: a Handler loop that recomputes the arc about 720 times over
 * the full length, and a CountDownTimer that rewrites the text once a second. The flag running
 * gates the Handler loop; stop clears it and cancels the timer, and the timer's onFinish calls
 * stop. The arc and text turn orange when the arc drops below half the ring and red below a
 * quarter.
 */
package com.renrinix.minikitneo2.android.ui;

import android.annotation.SuppressLint;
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
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.entries.ChronometerEntity;
import com.renrinix.minikitneo2.android.entries.DrivingTimeReminderEntity;

/**
 * A circular countdown view showing the remaining time as a shrinking arc.
 */
public class Chronometer extends View {
    public static final String TAG = Chronometer.class.getSimpleName();

    private Paint barPaint;
    private Paint textPaint;
    private Paint initialTimeTextPaint;
    private int layout_height = 0;
    private int layout_width = 0;
    private int paddingTop = 5;
    private int paddingBottom = 5;
    private int paddingLeft = 5;
    private int paddingRight = 5;
    private int mTextColor;
    private float textSize = 40;
    private int barColor;
    /**
     * Opaque ARGB colours; white is applied by setTime, stop and reset, when the timer is not
     * counting down.
     */
    private int barColorGreen = 0xFF00CC00;
    private int barColorOrange = 0xFFFF9900;
    private int barColorRed = 0xFFCC0000;
    private int barColorWhite = Color.WHITE;
    private float barWidth = 20;
    private float scale = 1;
    private float originalBarWidth;
    private float originalViewWidth;
    private float outerScale;
    private float centerX;
    private float centerY;
    private float initialTimeTextSize = 30;
    private float initialTimeX;
    private float initialTimeY;

    /**
     * Arc sweep in degrees: 360 for the full length, 0 when time has run out.
     */
    float progress;
    private RectF circleBounds;
    private final String DEFAULT_TIME_STRING = "";
    private String timeString = DEFAULT_TIME_STRING;
    private String initialTime = "";
    private Bitmap bgBitmap;
    /**
     * Holds the length set by setTime or the remaining time set by calculateRemainProgress; start
     * needs hour or minute above 0, while resume also accepts seconds alone.
     */
    private int hour;
    private int minute;
    private int seconds;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis at which the countdown reaches zero.
     */
    private long endTime;
    /**
     * Degrees removed per elapsed millisecond, that is 360 divided by the length; one hour gives
     * 0.0001.
     */
    private float progressPerTime;
    private boolean running;
    private long startTime;
    private long currentTime;
    /**
     * Time of the last arc update; each step subtracts only the time since then.
     */
    private long previousTime;
    private CountDownTimer mCountDownTimer;
    /**
     * Remaining milliseconds given to the text timer that resume starts.
     */
    private long countDownTimerDuration;


    public Chronometer(Context context, AttributeSet attrs) {
        super(context, attrs);

        progress = 0;
        circleBounds = new RectF();

        Drawable dr = getResources().getDrawable(R.drawable.bg_parking_timer);
        originalViewWidth = dr.getIntrinsicHeight();
        originalBarWidth = originalViewWidth * 100 / 450;
        // A bitmap 450 pixels tall gives outerScale 1 and a 100-pixel bar; other heights scale
        // both in proportion.
        outerScale = originalViewWidth / 450;

        barWidth = originalBarWidth;

        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_parking_timer);

        barColor = barColorGreen;
        barPaint = new Paint();
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        /* Text Paint */
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Chronometer, 0, 0);
        try {
            mTextColor = typedArray.getColor(R.styleable.Chronometer_chronometerTextColor, Color.BLACK);
            textSize = typedArray.getDimension(R.styleable.Chronometer_chronometerTextSize, 0);
            // chronometerInitialTimeTextSize is the size of the initial-time label. Each value
            // falls back when absent: colour to black, sizes to 0.
            initialTimeTextSize = typedArray.getDimension(R.styleable.Chronometer_chronometerInitialTimeTextSize, 0);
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

        // A separate paint gives the label its own size; the label keeps mTextColor, because the
        // colour setters change only the time text and the arc.
        initialTimeTextPaint = new Paint();
        initialTimeTextPaint.setColor(mTextColor);
        initialTimeTextPaint.setStyle(Paint.Style.FILL);
        initialTimeTextPaint.setAntiAlias(true);
        initialTimeTextPaint.setTextSize(initialTimeTextSize);
        initialTimeTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/IdealSans-Book.otf"));
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // -90 is twelve o'clock. The bitmap is drawn after the arc, so it lies on top, at the
        // top-left corner with no centring offset.
        canvas.drawArc(circleBounds, -90, progress, false, barPaint);
        canvas.drawBitmap(bgBitmap, 0, 0, null);
        canvas.drawText(timeString, centerX, centerY, textPaint);
        canvas.drawText(initialTime, initialTimeX, initialTimeY, initialTimeTextPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layout_width = w;
        layout_height = h;
        setupBounds();
        invalidate();
    }

    private void setupBounds() {
        final int minValue = Math.min(layout_width, layout_height);
        int xOffset = layout_width - minValue;
        int yOffset = layout_height - minValue;

        paddingTop = this.getPaddingTop() + (yOffset / 2);
        paddingBottom = this.getPaddingBottom() + (yOffset / 2);
        paddingLeft = this.getPaddingLeft() + (xOffset / 2);
        paddingRight = this.getPaddingRight() + (xOffset / 2);

        int width = getWidth();
        int height = getHeight();

        scale = width / originalViewWidth;

        barWidth = originalBarWidth * scale;
        barPaint.setStrokeWidth(barWidth);


        // A half-stroke inset would keep the stroke inside the bounds; the ±1 lets it reach one
        // pixel further out on every side.
        circleBounds = new RectF(paddingLeft + barWidth / 2 - 1,
                paddingTop + barWidth / 2 - 1,
                width - paddingRight - barWidth / 2 + 1,
                height - paddingBottom - barWidth / 2 + 1);


        Rect textBounds = new Rect();
        textPaint.getTextBounds(timeString, 0, (timeString.length()), textBounds);
        centerX = (layout_width / 2) - Math.abs(textBounds.exactCenterX());
        centerY = (layout_height / 2) + Math.abs(textBounds.exactCenterY());

        Rect initialTimeTextBounds = new Rect();
        initialTimeTextPaint.getTextBounds(initialTime, 0, (initialTime.length()), initialTimeTextBounds);
        initialTimeX = (layout_width / 2) - Math.abs(initialTimeTextBounds.exactCenterX());
        // The label baseline sits 120 design units from the top, mapped to view pixels through
        // outerScale and scale, plus half the label's text height.
        initialTimeY = 120 * scale * outerScale + Math.abs(initialTimeTextBounds.exactCenterY());
    }

    /**
     * Re-centres only horizontally when the time text changes; centerY keeps the value from
     * setupBounds.
     */
    private void reinitTextBound() {
        Rect textBounds = new Rect();
        textPaint.getTextBounds(timeString, 0, (timeString.length()), textBounds);
        centerX = (layout_width / 2) - Math.abs(textBounds.exactCenterX());
    }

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
     * Loads a new length without starting it: it shows H h M m 0s, fills the ring and turns white.
     * start later reads the stored hour and minute.
     */
    public void setTime(int hour, int minute) {
        setTimeString(hour, minute, 0);
        this.hour = hour;
        this.minute = minute;
        progress = 360;
        setWhite();
        invalidate();
    }

    private void setTimeString(long hour, long minute, long seconds) {
        timeString = String.format("%dh %dm %ds",
                hour,
                minute,
                seconds);
        reinitTextBound();
        invalidate();
    }

    /**
     * Splits milliseconds into fields, so 5,025,000 gives 1h 23m 45s; hours are taken modulo 24,
     * so 25 hours shows as 1h.
     */
    private void setTimeString(long millisUntilFinished) {
        int hour = (int) (millisUntilFinished / 3600000 % 24);
        int minute = (int) (millisUntilFinished / 60000 % 60);
        int seconds = (int) (millisUntilFinished / 1000 % 60);

        setTimeString(hour, minute, seconds);

    }

    /**
     * Does nothing when both hour and minute are 0.
     */
    public void start() {
        if (hour > 0 || minute > 0) {
            running = false;
            progress = 360;
            setGreen();
            running = true;
            startTime = System.currentTimeMillis();
            long duration = (hour * 60 * 60 * 1000) + (minute * 60 * 1000);
            endTime = startTime + duration;
            // Example: 1h 30m gives 5,400,000 ms, so the arc loses 360 / 5,400,000 degrees per ms.
            progressPerTime = progress / duration;
            previousTime = startTime;
            // Spreads iterationCount (720) arc updates over the length, about half a degree each;
            // the 1h 30m example is redrawn every 7,500 ms.
            spinDelay = duration / iterationCount;
            // Starts the Handler loop now; each message schedules the next one for as long as
            // running stays true.
            spinHandler.sendEmptyMessage(0);

            // Cancelling the previous timer keeps only one text countdown ticking.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = new CountDownTimer(duration, 1000) {
                public void onTick(long millisUntilFinished) {
                    setTimeString(millisUntilFinished);
                    invalidate();
                }

                // On expiry the text is blanked, and stop ends the arc loop and turns everything
                // white.
                public void onFinish() {
                    timeString = DEFAULT_TIME_STRING;
                    stop();
                    invalidate();
                }
            }.start();
        }
    }

    /**
     * Clearing running ends the Handler loop at its next message; the arc keeps its current sweep.
     */
    public void stop() {
        running = false;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        setWhite();
    }

    /**
     * Takes the same steps as stop; the sweep and the text stay as they are.
     */
    public void reset() {
        running = false;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        setWhite();
    }

    private void setWhite() {
        barPaint.setColor(barColorWhite);
        textPaint.setColor(barColorWhite);
    }

    private void setGreen() {
        barPaint.setColor(barColorGreen);
        textPaint.setColor(barColorGreen);
    }

    private void setOrange() {
        barPaint.setColor(barColorOrange);
        textPaint.setColor(barColorOrange);
    }

    private void setRed() {
        barPaint.setColor(barColorRed);
        textPaint.setColor(barColorRed);
    }

    /**
     * Default values, used until start or calculateRemainProgress sets spinDelay to the length
     * divided by iterationCount.
     */
    private long spinDelay = 100;
    private int iterationCount = 720;


    @SuppressLint("HandlerLeak")
    private Handler spinHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (running) {
                calculateProgress();
                spinHandler.sendEmptyMessageDelayed(0, spinDelay);
                invalidate();
            }
        }
    };

    /**
     * Subtracts the elapsed time times progressPerTime from the sweep, then picks a colour: below
     * 90 degrees red, below 180 orange, otherwise green. For example, a one-hour run with 40
     * minutes gone leaves 120 degrees, which is orange.
     */
    private void calculateProgress() {
        currentTime = System.currentTimeMillis();
        // Once past endTime the sweep is set to 0. The subtraction below then makes it negative,
        // and the check that follows clamps it back to 0 with running false.
        if (currentTime > endTime) {
            running = false;
            progress = 0;
        }
        long deltaTime = currentTime - previousTime;
        previousTime = currentTime;
        progress = progress - deltaTime * progressPerTime;

        if (progress < 0) {
            running = false;
            progress = 0;
        } else if (progress < 90) {
            setRed();
        } else if (progress < 180) {
            setOrange();
        } else {
            setGreen();
        }
    }

    /**
     * Stops both loops when the view leaves its window, so no further messages or ticks redraw it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }


    /**
     * Seconds are dropped and hours are taken modulo 24.
     */
    public void setTime(long initTime) {
        int hour = (int) (initTime / 3600000 % 24);
        int minute = (int) (initTime / 60000 % 60);
        setTime(hour, minute);
    }

    /**
     * The label is the hour count, the one-letter hour resource, a space, the minutes padded to
     * two digits and the one-letter minute resource; 5,400,000 ms gives 1 and 30. Its position is
     * measured only in setupBounds.
     */
    public void setInitialTime(long initTime) {
        int hour = (int) (initTime / 3600000 % 24);
        int minute = (int) (initTime / 60000 % 60);

        String initialTimeFormat = "%d" + getResources().getString(R.string.parkingTimer_hour_one_letter)
                + " %02d" + getResources().getString(R.string.parkingTimer_minute_one_letter);

        initialTime = String.format(initialTimeFormat, hour, minute);
    }

    /**
     * The initial length is shown as a full white ring. If the timer is active and its end time
     * has not passed, the ring and text continue from the stored start and end times.
     */
    public void init(ChronometerEntity mChronometerEntity) {
        long initTime = mChronometerEntity.getInitTime();
        setTime(initTime);
        setInitialTime(initTime);
        invalidate();

        if (mChronometerEntity.isActive()) {
            if (mChronometerEntity.getEndTime() <= System.currentTimeMillis()) {
                setWhite();
            } else {
                // Must run before resume, because it fills hour, minute, seconds and
                // countDownTimerDuration, which resume reads.
                calculateRemainProgress(mChronometerEntity.getStartTime(),mChronometerEntity.getEndTime());
                resume();
            }
        } else setWhite();
    }

    /**
     * As in init above, an active reminder whose end time has already passed is shown white and
     * not resumed.
     */
    public void init(Context context, DrivingTimeReminderEntity mDrivingTimeReminderEntity) {
        long initTime = mDrivingTimeReminderEntity.getInitTime(context);

        setTime(initTime);
        setInitialTime(initTime);
        invalidate();

        if (mDrivingTimeReminderEntity.isActive()) {
            if (mDrivingTimeReminderEntity.getEndTime() <= System.currentTimeMillis()) {
                setWhite();
            } else {
                calculateRemainProgress(mDrivingTimeReminderEntity.getStartTime(), mDrivingTimeReminderEntity.getEndTime());
                resume();
            }
        } else setWhite();
    }

    /**
     * Restarts both loops from the stored state without resetting progress or progressPerTime, so
     * the arc continues from the remaining fraction.
     */
    private void resume() {
        if (hour > 0 || minute > 0 || seconds > 0) {
            running = true;
            spinHandler.sendEmptyMessage(0);
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = new CountDownTimer(countDownTimerDuration, 1000) {
                public void onTick(long millisUntilFinished) {
                    setTimeString(millisUntilFinished);
                    invalidate();
                }

                public void onFinish() {
                    timeString = DEFAULT_TIME_STRING;
                    stop();
                    invalidate();
                }
            }.start();
        }
    }

    /**
     * Rebuilds the state of a countdown already under way from its start and end times. Example: a
     * one-hour run with 15 minutes left gives remaintime 900,000 and progress 360 * 900,000 /
     * 3,600,000 = 90, which is orange.
     */
    private void calculateRemainProgress(long startTime, long endTime) {

        this.endTime = endTime;
        this.startTime = startTime;
        long duration = endTime - startTime;
        // A run of zero length is shown as a full white ring.
        if (duration == 0) {
            progress = 360;
            setWhite();
        } else {
            long currenttime = System.currentTimeMillis();
            long remaintime = endTime - currenttime;
            hour = (int) (remaintime / 3600000 % 24);
            minute = (int) (remaintime / 60000 % 60);
            seconds = (int) (remaintime / 1000 % 60);
            setTimeString(hour, minute, seconds);
            countDownTimerDuration = remaintime;

            // This is long division, so the sweep is a whole number of degrees before it is stored
            // as a float.
            progress = (360 * remaintime) / duration;
            progressPerTime = 360f / duration;
            previousTime = startTime;
            spinDelay = duration / iterationCount;

            currentTime = System.currentTimeMillis();
            if (currentTime > endTime) {
                running = false;
                progress = 0;
            }
            // Later arc updates count elapsed time from now, because progress already accounts for
            // the time gone.
            previousTime = currentTime;


            // At 180 degrees or more no colour is set here; in init, resume follows, and its first
            // Handler tick applies green.
            if (progress < 0) {
                running = false;
                progress = 0;
                setGreen();
            } else if (progress < 90) {
                setRed();
            } else if (progress < 180) {
                setOrange();
            }
        }
    }
}
