package com.renrinix.minikitneo2.android.ui;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;

public class AnimationHelper {

	private AnimationHelper() {
		// Empty constructor
	}

	/**
	 * Helper method to animate the expanding of one view and the collapsing of another.
	 * 
	 * @param collapsingView
	 *            is the view collapsing, or null if only showing.
	 * @param expandingView
	 *            is the view which should be shown, or null if only collapsing.
	 * @param scrollView
	 *            parent scroll view for position update.
	 * @param headerView
	 *            is the view the scroll view scrolls to when expanding.
	 */
	public static void animateExpandCollapse(final View collapsingView, final View expandingView, final ScrollView scrollView,
			final View headerView) {
		// At least one of the two views must be non-null; the animation runs on the expanding view
		// when there is one.
		View animatedView = expandingView != null ? expandingView : collapsingView;

		Animation animation = new ExpandCollapseAnimation(collapsingView, expandingView, scrollView, headerView);
		animatedView.startAnimation(animation);
	}

	public static class ExpandCollapseAnimation extends Animation {
		public static final int DEFAULT_DURATION = 300;

		private View mExpandingView;
		private View mCollapsingView;
		private View mHeader;
		private ScrollView mScrollView;

		private int mExpandingViewHeight = 0;
		private int mCollapsingViewHeight = 0;
		private int mScrollToY = 0;
		private int mInitialScrollY = 0;

		public ExpandCollapseAnimation(View collapsingView, View expandingView, ScrollView scrollView, View headerView,
				int duration) {
			setDuration(duration);
			mScrollView = scrollView;
			// Without a view to expand, the scroll position stays where it is.
			mInitialScrollY = mScrollToY = scrollView.getScrollY();
			if (collapsingView != null) {
				// It is possible that no view is visible at the moment. In that
				// case, there is no view collapsing.
				mCollapsingView = collapsingView;
				mCollapsingViewHeight = makeMeasurements(mCollapsingView);
			}
			// An expanding view without a header is ignored.
			if (expandingView != null && headerView != null) {
				// It is possible that we only want to hide the collapsing view.
				mExpandingView = expandingView;
				mHeader = headerView;
				mExpandingViewHeight = makeMeasurements(mExpandingView);
				// Calculate the scroll value
				calcScrollValue();

				// Starts at height 0 before becoming visible, so the first frame does not show it
				// at full height.
				mExpandingView.getLayoutParams().height = 0;
				mExpandingView.setVisibility(View.VISIBLE);
			}
		}

		public ExpandCollapseAnimation(View collapsingView, View expandingView, ScrollView scrollView, View headerView) {
			this(collapsingView, expandingView, scrollView, headerView, DEFAULT_DURATION);
		}

		/**
		 * Returns the full height to animate to or from. It is cached in the view's tag, so later
		 * content changes are not re-measured. A non-Integer tag gets replaced.
		 */
		public int makeMeasurements(View view) {
			int measuredHeight = 0;
			Object tag = view.getTag();
			if (tag != null && tag instanceof Integer) {
				measuredHeight = (Integer) tag;
			} else {
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				int measureSpecMode = 0;
				// The measure mode depends on the API level: UNSPECIFIED from JELLY_BEAN_MR1,
				// EXACTLY below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					measureSpecMode = View.MeasureSpec.UNSPECIFIED;
				} else {
					measureSpecMode = View.MeasureSpec.EXACTLY;
				}
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(layoutParams.width, measureSpecMode);
				int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(layoutParams.height, measureSpecMode);

				view.measure(widthMeasureSpec, heightMeasureSpec);

				measuredHeight = view.getMeasuredHeight();
				// Cache the measured height on the view
				view.setTag(Integer.valueOf(measuredHeight));
			}
			return measuredHeight;
		}

		private int calcScrollValue() {
			mInitialScrollY = mScrollView.getScrollY();
			View container = mScrollView.getChildAt(0);
			// Example: a 1000 container, expanding 300 and collapsing 200 gives 1100.
			int newContainerHeight = container.getHeight() + mExpandingViewHeight - mCollapsingViewHeight;
			// Scrolls only if the new content exceeds the viewport; otherwise the target is the
			// top.
			if (mScrollView.getHeight() < newContainerHeight) {
				int scrollToHeader = mHeader.getTop();
				if (mCollapsingView != null && mCollapsingView.getTop() < mHeader.getTop()) {
					// Collapsing view is above the header, reduce the
					// scroll position by its height.
					scrollToHeader -= mCollapsingView.getHeight();
				}
				// Clamped so it never scrolls past the bottom. Example: header top 800, content
				// 1100, viewport 600 gives min(800, 500) = 500.
				mScrollToY = Math.min(scrollToHeader, newContainerHeight - mScrollView.getHeight());
			} else {
				mScrollToY = 0;
			}
			return mScrollToY;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (interpolatedTime < 1.0f) {
				if (mCollapsingView != null) {
					// Linear shrink, e.g. height 200 at t = 0.25 gives 150.
					mCollapsingView.getLayoutParams().height = mCollapsingViewHeight - (int) (mCollapsingViewHeight * interpolatedTime);
					mCollapsingView.requestLayout();
				}
				if (mExpandingView != null) {
					mExpandingView.getLayoutParams().height = (int) (mExpandingViewHeight * interpolatedTime);
					mExpandingView.requestLayout();
				}
				// Scrolls only when start and target differ; the direction decides which formula
				// applies.
				if (mInitialScrollY < mScrollToY) {
					mScrollView.scrollTo(0, mInitialScrollY + (int) ((mScrollToY - mInitialScrollY) * interpolatedTime));
				}
				if (mInitialScrollY > mScrollToY) {
					mScrollView.scrollTo(0, mInitialScrollY - (int) ((mInitialScrollY - mScrollToY) * interpolatedTime));
				}
			} else {
				// The final frame sets exact sizes, since the int casts above may stop short. It
				// also hides the collapsed view.
				if (mCollapsingView != null) {
					mCollapsingView.getLayoutParams().height = 0;
					mCollapsingView.setVisibility(View.GONE);
					mCollapsingView.requestLayout();
				}
				if (mExpandingView != null) {
					mExpandingView.getLayoutParams().height = mExpandingViewHeight;
					mExpandingView.requestLayout();
				}
				mScrollView.scrollTo(0, mScrollToY);
			}
		}
	}
}
