/*
 * Displays call and noise statistics from the StatisticEntity that MainActivity's service
 * provides. onCreateView binds eight text views and builds the unit suffixes, then fills them if
 * the service exists; onResume and onParametrsChanged refill them from a fresh entity. updateUi
 * formats durations with ConverterUtils and appends the percent or R.string.bd suffix to the other
 * values.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.entries.StatisticEntity;
import com.renrinix.minikitneo2.android.ui.ParrotTextView;
import com.renrinix.minikitneo2.android.utils.ConverterUtils;

public class StatisticFragment extends BaseStateFragment {

    public static final String TAG = StatisticFragment.class.getSimpleName();

    private TextView standardCalls;

    private TextView standardCallsDuration;

    private TextView hdCalls;

    private TextView hdCallsDuration;

    private TextView noise;

    private TextView noiseReduction;

    private TextView maxNoiceLevel;

    private TextView maxNoiceReduction;

    private String dbPostfix;

    private String persentPostfix;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_statistic, container, false);
        initHeader(rootView, R.string.statistics_title);
        // Views are cast to ParrotTextView but kept as TextView, since only setText is used on
        // them.
        standardCalls = (ParrotTextView) rootView.findViewById(R.id.standard_calls);
        standardCallsDuration = (ParrotTextView) rootView.findViewById(R.id.duration_of_call_standart);
        hdCalls = (ParrotTextView) rootView.findViewById(R.id.hd_calls);
        hdCallsDuration = (ParrotTextView) rootView.findViewById(R.id.duration_of_call_hd);
        noise = (ParrotTextView) rootView.findViewById(R.id.noise_level_last);
        noiseReduction = (ParrotTextView) rootView.findViewById(R.id.noise_reduction_last);
        maxNoiceLevel = (ParrotTextView) rootView.findViewById(R.id.max_noice_level);
        maxNoiceReduction = (ParrotTextView) rootView.findViewById(R.id.max_noice_reduction);

        // Suffixes carry a leading space, so a value of 12 is shown as 12, a space, then the
        // resource text.
        dbPostfix = " " + getString(R.string.bd);
        persentPostfix = " " + getString(R.string.percent_sumbol);

        // Without a service the views keep their layout text until a later refresh.
        if (((MainActivity) getActivity()).getService() != null) {
            updateUi(((MainActivity) getActivity()).getService().getStatisticEntity());
        }

        return rootView;
    }

    @Override
    public void onParametrsChanged() {
        super.onParametrsChanged();
        updateUi(((MainActivity) getActivity()).getService().getStatisticEntity());
    }

    private void updateUi(StatisticEntity mStatisticEntity) {
        // A null entity leaves every view as it was instead of clearing it.
        if (mStatisticEntity != null) {

            // Durations arrive in milliseconds and are shown as hours, minutes and seconds; the Nb
            // values fill the standard rows and the Wb values the HD rows.
            standardCallsDuration.setText(ConverterUtils.convertMillisToTimeHHmmss(mStatisticEntity.getNbCallsDuration()));
            standardCalls.setText(mStatisticEntity.getNbCallsPercent() + persentPostfix);
            hdCallsDuration.setText(ConverterUtils.convertMillisToTimeHHmmss(mStatisticEntity.getWbCallsDuration()));
            hdCalls.setText(mStatisticEntity.getWbCallsPercent() + persentPostfix);

            // Last and maximum noise level and reduction all share the R.string.bd suffix.
            noise.setText(mStatisticEntity.getNoiseLevel() + dbPostfix);
            noiseReduction.setText(mStatisticEntity.getNoiseReduction() + dbPostfix);
            maxNoiceLevel.setText(mStatisticEntity.getNoiseLevelMax() + dbPostfix);
            maxNoiceReduction.setText(mStatisticEntity.getNoiseReductionMax() + dbPostfix);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume so the views show the entity the service holds now.
        if (((MainActivity) getActivity()).getService() != null) {
            updateUi(((MainActivity) getActivity()).getService().getStatisticEntity());
        }
    }
}
