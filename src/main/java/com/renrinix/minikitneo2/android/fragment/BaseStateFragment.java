package com.renrinix.minikitneo2.android.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.renrinix.minikitneo2.android.MainActivity;

/**
 * A page that hears MainActivity's state: the connection state, the kit's answers and the
 * settings. It is registered with the activity while it has a view, so every callback may touch
 * the page's views.
 */
public class BaseStateFragment extends BaseFragment implements MainActivity.OnStateChangedListener {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).addOnStateChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        ((MainActivity) getActivity()).removeOnStateChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onConnectionStateChanged(boolean state) {
    }

    @Override
    public void onStateChanged(SparseArray<Object> map) {
    }

    @Override
    public void onParametrsChanged() {
    }

    @Override
    public void onSettingsChanged() {
    }
}
