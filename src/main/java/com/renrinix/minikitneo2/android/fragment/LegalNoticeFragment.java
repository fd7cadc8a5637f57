/*
 * Shows the legal notice screen with a statistics toggle bound to the analytics preference.
 * onCreate reads the mode from the arguments. onCreateView loads the stored analytics flag into
 * isActivated and into the toggle's selected state. onClick flips both and writes the new value
 * back, or pops the back stack for the back button.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.PrefUtils;

public class LegalNoticeFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = LegalNoticeFragment.class.getSimpleName();
    public static final String MODE_ARG = "registration_mode";

    public static final int DEFAULT_MODE = 0;
    public static final int REGISTRATION_MODE = 1;

    private TextView btnStatistic;
    private boolean isActivated;
    /**
     * Debounce flag: it is set on the first click and cleared 50 ms later, so a second tap inside
     * that window is ignored.
     */
    private boolean isClicked;
    /**
     * Taken from MODE_ARG when the arguments exist and are non-empty; it stays DEFAULT_MODE when
     * the key is absent.
     */
    private int mode = DEFAULT_MODE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && !args.isEmpty()) {
            mode = args.getInt(MODE_ARG, DEFAULT_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_legal_notice, container, false);

        initHeader(rootView, R.string.info_legal_notice, this);

        View btnHeaderRight = rootView.findViewById(R.id.btn_header_right);
        btnHeaderRight.setVisibility(View.GONE);

        btnStatistic = (TextView) rootView.findViewById(R.id.cb_statistic);
        isActivated = PrefUtils.isAnalyticsActivated(getActivity());
        btnStatistic.setSelected(isActivated);
        btnStatistic.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (!isClicked) {
            isClicked = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    isClicked = false;
                }
            }, 50);
            switch (v.getId()) {
                case R.id.cb_statistic:
                    // isActivated is the one source for the toggle: it is flipped here, mirrored
                    // on the view as its selected state, then persisted, so the stored value
                    // matches what is shown.
                    isActivated = !isActivated;
                    btnStatistic.setSelected(isActivated);
                    PrefUtils.setAnalyticsActivated(getActivity(), isActivated);
                    break;
                case R.id.btn_back:
                    getFragmentManager().popBackStack();
                    break;
            }
        }
    }
}
