/*
 * An ImageView shadow that, when shadowPosition is set, moves to the bottom edge stored by
 * ParrotToggleButton and follows the auto-reply toggle with id bMainScreenAutoReply. Each layout
 * pass repeats the lookup, the move and the listener setup.
 */
package com.renrinix.minikitneo2.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.renrinix.minikitneo2.android.R;

public class TestImageShadowView extends ImageView {
	
	ParrotToggleButton mToggleView;
	private int mSelector;

	public TestImageShadowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.style);
		// -1 when shadowPosition is absent, which disables positioning and toggle tracking.
		mSelector = a.getInteger(R.styleable.style_shadowPosition, -1);
		a.recycle();
	}
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// The found view is cast, so that id must belong to a ParrotToggleButton or be absent from
		// the tree.
		mToggleView = (ParrotToggleButton)getRootView().findViewById(R.id.bMainScreenAutoReply);

        if (mSelector != -1) {
            // The value is 0 until an auto-reply ParrotToggleButton has drawn, and it is that
            // button's bottom in its own parent's coordinates.
            setY(ParrotToggleButton.getBottomCanvas());
        }

		if (mSelector != -1) {
			if ((mToggleView != null) && (onToggleListener != null) && (this != null)) {
				setVisibility(mToggleView.isChecked() ? View.INVISIBLE : View.VISIBLE);
				// A view keeps one touch listener, so this replaces any listener set earlier on
				// the toggle.
				mToggleView.setOnTouchListener(onToggleListener);
			}
		}
	}
	
	View.OnTouchListener onToggleListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false keeps the toggle's own touch handling. The release's click flips the
			// toggle after this listener runs.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setVisibility((mToggleView.isChecked()) ? View.VISIBLE : View.INVISIBLE);
			}
			return false;
		}
	};

}
