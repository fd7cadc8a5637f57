/*
 * Help screen: it inflates the help layout and sets up the shared header, whose back button pops
 * this page off the back stack.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.minikitneo2.android.R;

/**
 * Help screen: the shared header with a back button, and the help text.
 */
public class HelpFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = HelpFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        initHeader(rootView, R.string.help_title, this);
        // This page only uses the back button, so the header's right button is hidden.
        rootView.findViewById(R.id.btn_header_right).setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // Returns to whichever screen pushed the help page.
            getFragmentManager().popBackStack();
        }
    }
}
