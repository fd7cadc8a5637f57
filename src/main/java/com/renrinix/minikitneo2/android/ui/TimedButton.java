/*
 * Draws an arc that sweeps clockwise from the top in about spinTime ms and then tells the settings
 * fragment the turn has ended. spin() stores the fragment, disables the view and posts the first
 * message. The handler then redraws and re-posts itself every spinDelay ms, adding spinSpeed to
 * progress, while onDraw recomputes spinSpeed from the real gap between frames. onSizeChanged sets
 * the stroke width and the square bounds of the arc. Once progress passes 360 the handler clears
 * it, re-enables the view and calls the fragment.
 */
package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.fragment.SettingsFragment;

public class TimedButton extends View {

	/**
	 * drawing tools
	 */
	private RectF circleBounds = new RectF();
	
	private Paint barPaint = new Paint();

	/**
	 * boundaries of view
	 */
	private int paddingTop = 5;
	private int paddingBottom = 5;
	private int paddingLeft = 5;
	private int paddingRight = 5;

	/**
	 * view dimensions
	 */
	private float originalViewWidth = 140;
	private float originalBarWidth = originalViewWidth / 2;

	private float scale = 1.0f;
	private float barWidth = originalBarWidth;

	private int layout_height   = 0;
	private int layout_width    = 0;

	private int barColor                    = 0xFF00CC00;
	private int spinTime                    = 3000;
	// One frame at 60 frames a second: 180 steps of 2 degrees make the 3000 ms turn.
	private int spinDelay                   = 16;
	private float spinSpeed                 = 2.0f;

	/**
	 * current progress, can be from 0 to 360
	 */
	float progress = 0;
	/**
	 * indicates whether the progress bar is spinning
	 */
	boolean isSpinning = false;

	private long prevTime;

	private SettingsFragment mSettingsFragment;

	private Handler spinHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			invalidate();
			if (isSpinning) {
				progress += spinSpeed;
				if (progress > 360) {
					progress = 0;
					isSpinning = false;
					TimedButton.this.setEnabled(true);
					mSettingsFragment.tellSettingsFragmentThatRecordStopped();
				}
				// After a turn ends one more message is still posted; it only redraws the cleared
				// arc and posts nothing further.
				spinHandler.sendEmptyMessageDelayed(0, spinDelay);
			}
		}
	};

	public TimedButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(R.styleable.themes);

		typedArray.getResourceId(R.styleable.themes_tab_parking_background, -1);
		Drawable backgroundImage = getResources().getDrawable(R.drawable.jingle_record_off);
		int themeBarColor = typedArray.getColor(R.styleable.themes_color_timer_text_left,  Color.RED);
		typedArray.recycle();
		   
		originalViewWidth = backgroundImage.getIntrinsicHeight();

		barPaint.setColor(themeBarColor);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// drawing bar
		if (isSpinning){
			calculateSpinSpeen();
		}
		// A start angle of -90 puts the start of the arc at 12 o'clock, and false draws an open
		// arc with no lines to the centre.
		canvas.drawArc(circleBounds, -90, progress, false, barPaint);
	}

	/**
	 * Keeps one turn near spinTime whatever the frame gap, since spinSpeed = 360 * delta /
	 * spinTime. A 20 ms gap with spinTime 3000 gives 150 steps of 2.4 degrees, and a gap of 0
	 * gives a step of 0.
	 */
	private void calculateSpinSpeen(){
		long currTime = System.currentTimeMillis();
		long delta = currTime - prevTime;
		prevTime = currTime;
		float iterationsCount = (float) spinTime / delta;
		spinSpeed = 360f / iterationsCount;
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
		int minValue = Math.min(layout_width, layout_height);

		// For a 300x200 view minValue is 200 and xOffset is 100, so 50 px is added to both the
		// left and the right padding to centre a square.
		int xOffset = layout_width - minValue; int yOffset = layout_height - minValue;

		paddingTop = this.getPaddingTop() + (yOffset / 2);
		paddingBottom = this.getPaddingBottom() + (yOffset / 2);
		paddingLeft = this.getPaddingLeft() + (xOffset / 2);
		paddingRight = this.getPaddingRight() + (xOffset / 2);

		int width = getWidth();
		int height = getHeight();

		// If originalViewWidth is 140 and the view is 280 wide, scale is 2 and the stroke is twice
		// originalBarWidth.
		scale = width / originalViewWidth;
		barWidth = originalBarWidth * scale;

		barPaint.setStrokeWidth(barWidth);

		// Each side is inset by half the stroke width, because the stroke is centred on the arc
		// path, and then widened by 1 px.
		circleBounds = new RectF(paddingLeft + (barWidth / 2f) - 1,
				paddingTop + (barWidth / 2f) - 1, width - paddingRight
						- (barWidth / 2f) + 1, height - paddingBottom
						- (barWidth / 2f) + 1);
	}

	public void spin(final SettingsFragment settingsFragment) {
		this.mSettingsFragment = settingsFragment;
		// Resetting prevTime makes the first measured delta count from now rather than from an
		// earlier spin.
		prevTime = System.currentTimeMillis();
		isSpinning = true;

		setEnabled(false);
		spinHandler.sendEmptyMessage(0);
	}

}
