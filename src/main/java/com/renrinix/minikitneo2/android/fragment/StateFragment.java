/*
 * Hosts a child SettingsFragment whose connected flag follows MainActivity's connection state. The
 * state is read when the view is built and again on each onConnectionStateChanged; setFragment
 * compares it with lastState and, only on a change, posts a Runnable that builds a new
 * SettingsFragment and replaces the child in fragment_content_frame. settingsFragment stays null
 * until that Runnable runs, which is why each caller checks it.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;

public class StateFragment extends BaseStateFragment{

    private SettingsFragment settingsFragment;

    /**
     * Null until the first setFragment call; getCurrentViewName reports Help for null or false and
     * Settings for true.
     */
    private Boolean lastState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_container, container, false);

        setFragment(((MainActivity) getActivity()).getConnectionState());

        return rootView;
    }

    private void setFragment(boolean isConnected) {
        // Repeated states are ignored: true followed by true replaces the child only once.
        if(lastState == null || lastState != isConnected) {
            lastState = isConnected;
            if (isConnected) {
                setSettingsFragment(true);
            } else {
                setSettingsFragment(false);
            }
        }
    }

    private void setSettingsFragment(final boolean isConnected) {
        Handler h = new Handler();
        // The transaction runs as a later message on this thread's looper, not inside the caller.
        h.post(new Runnable() {
            @Override
            public void run() {
                settingsFragment = new SettingsFragment();
                settingsFragment.setIsConnected(isConnected);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_content_frame, settingsFragment, settingsFragment.TAG);
                ft.commit();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (settingsFragment != null) {
            settingsFragment.refreshAutoReplyUi();
        }
    }

    @Override
    public void onConnectionStateChanged(boolean connectionState) {
        setFragment(connectionState);
    }

    public String getCurrentViewName() {
        if (lastState == null) {
            return "Help";
        } else if (lastState) {
            return "Settings";
        } else {
            return "Help";
        }
    }

    public void updateAllConnectedWithTimers() {
        if (settingsFragment != null) {
            settingsFragment.updateUiFromAdapter();
        }
    }
}
