/*
 * Edits the SMS auto-reply text kept in PrefUtils. loadSmsText fills the field from the stored
 * text, or from the template string when none is stored, and writes the result back. Save trims
 * and stores the field, Cancel reloads the stored text, and back pops the fragment. Each of these
 * paths and onDestroyView hide the keyboard.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.ui.ParrotEditTextView;
import com.renrinix.minikitneo2.android.utils.PrefUtils;

public class SMSAutoReplyFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = SMSAutoReplyFragment.class.getSimpleName();

    private EditText smsText;
    private ViewGroup editLayout;
    /**
     * Debounce flag: clicks within 50 ms of an accepted one are dropped.
     */
    private boolean isClicked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sms_reply, container, false);
        initHeader(rootView, R.string.sms_suto_reply_fragment_title, this);
        View btnHeaderRight = rootView.findViewById(R.id.btn_header_right);
        btnHeaderRight.setVisibility(View.GONE);

        smsText = (ParrotEditTextView) rootView.findViewById(R.id.sms_text);
        // The field is disabled while the stored text is loaded, then enabled again once the
        // buttons are wired.
        smsText.setEnabled(false);

        loadSmsText();

        editLayout = (ViewGroup) rootView.findViewById(R.id.edit_group);
        View save = rootView.findViewById(R.id.bSave);
        View cancel = rootView.findViewById(R.id.bCancel);
        save.setOnClickListener(this);
        cancel.setOnClickListener(this);
        smsText.setEnabled(true);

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
                case R.id.bCancel:
                    hideSoftInput();
                    // Reloading discards any unsaved edits in the field.
                    loadSmsText();
                    break;
                case R.id.bSave:
                    hideSoftInput();
                    // The trimmed text is written back to the field as well as stored, so " On my
                    // way " becomes "On my way".
                    String text = smsText.getText().toString().trim();
                    smsText.setText(text);
                    PrefUtils.setSmsReplyText(getActivity(), text);
                    break;
                case R.id.btn_back:
                    hideSoftInput();
                    getFragmentManager().popBackStack();
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the keyboard when the view is torn down, covering exits that do not pass through
        // onClick.
        hideSoftInput();
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(smsText.getWindowToken(), 0);
    }

    private void loadSmsText() {
        String text = PrefUtils.getSmsReplyText(getActivity());

        if (text == null) {
            text = getString(R.string.sms_template);
        }

        smsText.setText(text);
        // Writing back stores the template the first time, so later reads find a stored value.
        PrefUtils.setSmsReplyText(getActivity(), text);
    }
}
