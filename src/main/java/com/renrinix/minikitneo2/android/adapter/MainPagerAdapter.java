package com.renrinix.minikitneo2.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.renrinix.minikitneo2.android.fragment.BaseStateFragment;
import com.renrinix.minikitneo2.android.fragment.InformationFragment;
import com.renrinix.minikitneo2.android.fragment.MainScreenFragment;
import com.renrinix.minikitneo2.android.fragment.StateFragment;

/**
 * Serves three fixed pages. Each fragment is created once and reused, so getItem returns the same
 * instance for a position every time: the one the pager shows.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final int NUM_ITEMS = 3;
    MainScreenFragment mainScreenFragment;
    StateFragment stateFragment;
    InformationFragment informationFragment;

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
        // Created eagerly so resumeMap can reach the first page even before the pager has asked
        // for it.
        mainScreenFragment = new MainScreenFragment();
        stateFragment = new StateFragment();
        informationFragment = new InformationFragment();
    }

    @Override
    public Fragment getItem(int position) {
        BaseStateFragment fragment = null;
        // Positions outside 0..2 yield null; getCount keeps the pager inside that range.
        switch (position) {
        case 0:
            fragment = mainScreenFragment;
            break;
        case 1:
            fragment = stateFragment;
            break;
        case 2:
            fragment = informationFragment;
            break;
        }
        return fragment;
    }

    /**
     * The pager calls getItem only for a page its fragment manager does not hold yet. A page it
     * kept, when the pager is built again, is the one it shows, so the fields follow it.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        switch (position) {
        case 0:
            mainScreenFragment = (MainScreenFragment) fragment;
            break;
        case 1:
            stateFragment = (StateFragment) fragment;
            break;
        case 2:
            informationFragment = (InformationFragment) fragment;
            break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    public void resumeMap() {
        mainScreenFragment.resumeMap();
    }

    public void updateAllAboutTimers() {

    }
}
