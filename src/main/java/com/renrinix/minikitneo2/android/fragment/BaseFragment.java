/*
 * Base Fragment that sets up a shared header for layouts that may include a title TextView and a
 * back button; a missing view is skipped rather than treated as an error.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrinix.minikitneo2.android.R;

public class BaseFragment extends Fragment {

    /**
     * The title text is set only when the layout contains R.id.title.
     */
    protected void initHeader(View v, int titleId) {
        if (v.findViewById(R.id.title) != null) {
            ((TextView)v.findViewById(R.id.title)).setText(titleId);
        }
    }

    /**
     * Sets the title first. If a back button exists, it wires the listener, shows the button and
     * sets the title's left margin to 0. The cast requires the title's layout params to be
     * MarginLayoutParams, otherwise it throws ClassCastException.
     */
    protected void initHeader(View v, int titleId, View.OnClickListener listener) {
        initHeader(v, titleId);
        View button = v.findViewById(R.id.btn_back);
        if (button != null) {
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);

            final View titleView = v.findViewById(R.id.title);
            if (titleView != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();

                lp.leftMargin = 0;
            }
        }
    }

}
