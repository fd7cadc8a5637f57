/*
 * Hosts a ViewPager of pages supplied by MainPagerAdapter, with a disabled circle indicator that
 * only shows the current position. When a page is selected, the listener picks a screen name for
 * it and passes the name to MainActivity.sendScreenTracker. It also refreshes the main screen page
 * when position 0 is shown. moveToHelpSettingsScreen and updateAllAboutTimers let the activity
 * drive the pager and adapter once the view exists; updateAllAboutTimers needs onCreateView to
 * have assigned mAdapter.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.adapter.MainPagerAdapter;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;
import com.viewpagerindicator.CirclePageIndicator;

public class MainFragment extends BaseFragment {

    public static final String TAG = MainFragment.class.getSimpleName();

    private ViewPager mPager;
    private MainPagerAdapter mAdapter;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        mPager = ((ViewPager) rootView.findViewById(R.id.pager));

        CirclePageIndicator mIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);

        mAdapter = new MainPagerAdapter(getChildFragmentManager());
        // Keeps up to four pages on each side of the current one alive, so switching pages does
        // not tear down their views.
        mPager.setOffscreenPageLimit(4);
        mPager.setAdapter(mAdapter);

        // After a theme restart the pager reopens on page 1 instead of page 0.
        if (ThemeUtils.getIsThemeRestarting(getActivity())) {
            mPager.setCurrentItem(1);
        }

        mIndicator.setViewPager(mPager);

        mIndicator.setFocusable(false);
        mIndicator.setFocusableInTouchMode(false);
        mIndicator.setEnabled(false);

        // Registering a click listener makes the indicator clickable, so with setEnabled(false)
        // taps on it are absorbed without effect.
        mIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                String screenName = "";
                // Item 0 must be a MainScreenFragment and item 1 a StateFragment, or the casts
                // throw. Any other position keeps an empty name, which is still sent to the
                // tracker.
                switch (position) {
                    case 0:
                        screenName = "Main Screen";
                        Context context = getActivity();
                        ((MainScreenFragment) mAdapter.getItem(position)).refreshUi(context);
                        break;
                    case 1:
                        screenName = ((StateFragment) mAdapter.getItem(position)).getCurrentViewName();
                        break;
                    case 2:
                        screenName = "Minikit Information";
                        break;
                }
                ((MainActivity) getActivity()).sendScreenTracker(screenName);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        return rootView;
    }

    public void moveToHelpSettingsScreen() {
        if (mPager != null) {
            mPager.setCurrentItem(1);
        }
    }

    public void updateAllAboutTimers() {
        mAdapter.updateAllAboutTimers();
    }
}
