/*
 * Shows the splash layout, then after 500 ms asks MainActivity to open the register or main
 * fragment depending on a launch counter kept in PrefUtils. onResume schedules the Runnable built
 * in onCreate and onPause cancels it, so the switch only runs while the fragment stays resumed.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.PrefUtils;

public class SplashFragment extends Fragment {

    public static final String TAG = SplashFragment.class.getSimpleName();

    private Handler mHandler;

    private Runnable mRunnable;

    private boolean isInterrupted;

    /**
     * Read once in onCreate; the Runnable increments this copy before storing it.
     */
    private int launchCounter;

    private final long SPLASH_SCREEN_DURATION = 500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchCounter = PrefUtils.getAppLaunchCounter(getActivity());
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // When detached from its activity, do nothing, since every branch needs the
                // activity.
                if (getActivity() != null) {
                    if (isInterrupted) {
                        getActivity().finish();
                    } else {
                        // A counter of 0 or 10 opens registration and stores 1 or 11; a counter of
                        // 7 opens main and stores 8; a negative counter opens main and is never
                        // stored, so it stays negative.
                        if ((launchCounter >= 0) && (launchCounter % 10) == 0) {
                            PrefUtils.setAppLaunchCounter(getActivity(), ++launchCounter);
                            ((MainActivity) getActivity()).startRegisterFragment();
                        } else if (launchCounter >= 0) {
                            PrefUtils.setAppLaunchCounter(getActivity(), ++launchCounter);
                            ((MainActivity) getActivity()).startMainFragment();
                        } else {
                            ((MainActivity) getActivity()).startMainFragment();
                        }
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onPause() {
        isInterrupted = true;
        mHandler.removeCallbacks(mRunnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        isInterrupted = false;
        // Clearing first leaves at most one pending run per resume.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, SPLASH_SCREEN_DURATION);
        super.onResume();
    }
}
