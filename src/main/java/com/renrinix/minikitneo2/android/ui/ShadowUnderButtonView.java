/*
 * A thin view whose background is the theme's short shadow bitmap, sized to that bitmap's height,
 * placed under another view named by the aboveShadowView attribute. The constructor loads the
 * shadow and reads the attributes. Each layout pass looks the referenced view up from the root and
 * attaches touch listeners that switch this view's visibility. It also sets the background and
 * height again, and onMeasure forces the same height before measuring.
 */
package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.ToggleButton;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

/**
 * Short shadow under the view referenced by Shadows aboveShadowView. It hides while that toggle is
 * checked, or while a menu item is pressed.
 */
public class ShadowUnderButtonView extends View {

	Boolean isUseMargin = false;
	Boolean isMenuItems = false;
	Drawable shadowDrawable = null;
	int aboveShadowRef = 0;
	View aboveShadowView = null;
	ViewGroup aboveShadowViewGroup = null;
	Context context = null;
	Bitmap shadowBitmap = null;

	public ShadowUnderButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		shadowDrawable = getResources().getDrawable(ThemeUtils.getThemeShadowShort(context));
		// drawableToBitmap casts the loaded shadow to BitmapDrawable, so the theme's short shadow
		// must be a bitmap resource, or a ClassCastException is thrown here.
		shadowBitmap = drawableToBitmap(shadowDrawable);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.style);
		// overlap defaults to true when absent.
		isUseMargin = a.getBoolean(R.styleable.style_overlap, true);
		a.recycle();
		a =  context.obtainStyledAttributes(attrs, R.styleable.Shadows);
		aboveShadowRef = a.getResourceId(R.styleable.Shadows_aboveShadowView, 0);
		isMenuItems = a.getBoolean(R.styleable.Shadows_menuItems, false);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		setLaoyutParams();
		if (aboveShadowView != null) {
			// While the toggle is unchecked, the background goes back to the drawable first
			// loaded, not the wrapped copy set during layout.
			if (aboveShadowView instanceof ToggleButton) {
				if (!(((ToggleButton)aboveShadowView).isChecked())) {
					setBackgroundDrawable(shadowDrawable);
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The lookup runs on every layout, so a toggle added or replaced later is picked up, and
		// this view's visibility is set from the toggle's checked state.
		if (getRootView().findViewById(aboveShadowRef) instanceof ToggleButton) {
			aboveShadowView = getRootView().findViewById(aboveShadowRef);
			setVisibility(((ToggleButton)aboveShadowView).isChecked() ? View.INVISIBLE : View.VISIBLE);
			aboveShadowView.setOnTouchListener(onToggleListener);
		}
		if (getRootView().findViewById(aboveShadowRef) instanceof TableLayout) {
			aboveShadowViewGroup = (ViewGroup) getRootView().findViewById(aboveShadowRef);
		}
		// With menuItems set, the item listener goes on any view found, replacing the toggle
		// listener set just above, since a view keeps only one touch listener.
		if ((aboveShadowRef != 0) && (isMenuItems)) {
			View v = getRootView().findViewById(aboveShadowRef);
			if (v instanceof ViewGroup) {
				v.setOnTouchListener(onItemListener);
			}
			if (v instanceof View) {
				v.setOnTouchListener(onItemListener);
			}
		}
		setBackgroundDrawable(bitmapToDrawable(shadowBitmap));
		setLaoyutParams();
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * This method set layout params.
	 */
	private void setLaoyutParams() {
	  // getLayoutParams is non-null only once the view has a parent, so this is called from layout
	  // and draw.
	  if (shadowBitmap != null) {
          ViewGroup.LayoutParams lp = getLayoutParams();
          lp.height = shadowBitmap.getHeight();
          setLayoutParams(lp);
		}
	}

	/**
	 * Listener for toggle button.
	 */
	View.OnTouchListener onToggleListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// The release's click flips the toggle after this listener runs.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// The state is read before the click flips it: a toggle checked at release gives
				// VISIBLE, because it is about to become unchecked.
				setVisibility((((ToggleButton)aboveShadowView).isChecked()) ? View.VISIBLE : View.INVISIBLE);
			}
			return false;
		}
	};

	/**
	 * 	Listener for items menu.
	 */
	View.OnTouchListener onItemListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Hidden on press and shown again on release or cancel, so an aborted touch still
			// restores the shadow; returning false lets the item handle the touch itself.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				setVisibility(View.INVISIBLE);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setVisibility(View.VISIBLE);
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				setVisibility(View.VISIBLE);
			}
			return false;
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is forced to the bitmap's height before super.onMeasure so measuring uses it;
		// shadowBitmap must be non-null here.
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = shadowBitmap.getHeight();
		setLayoutParams(lp);
		setBackgroundDrawable(bitmapToDrawable(shadowBitmap));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	/**
	 * Wrap a bitmap into a drawable.
	 * @return
	 */
	private Drawable bitmapToDrawable(Bitmap bitmap) {
		return new BitmapDrawable(getResources(), bitmap);
	}

	private Bitmap drawableToBitmap (Drawable drawable) {
		return ((BitmapDrawable)shadowDrawable).getBitmap();
	}

	/**
	 * Resize drawable.
	 * @param image
	 * @param scaleFactorX
	 * @param scaleFactorY
	 * @return
	 */
	public Drawable resizeDrawable(Drawable image, float scaleFactorX, float scaleFactorY) {
	    if (image == null || !(image instanceof BitmapDrawable)) {
	        return image;
	    }
	    Bitmap b = ((BitmapDrawable)image).getBitmap();      
	    // Each side is rounded on its own, so a 40x10 drawable with factors 2 and 0.5 becomes
	    // 80x5. Null or non-bitmap drawables are returned unchanged.
	    int sizeX = Math.round(image.getIntrinsicWidth() * scaleFactorX);
	    int sizeY = Math.round(image.getIntrinsicHeight() * scaleFactorY);      
	    Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);      
	    return new BitmapDrawable(getResources(), bitmapResized);
	}
}
