/*
 * Collects an email address, a terms-of-use consent and an optional newsletter opt-in, and submits
 * them for registration. onClick toggles the two consent views, opens the legal notice, or
 * validates the form. When the network is up, a valid form is sent through ApiHelper.sendRegInfo
 * behind a progress dialog; when it is down, the form is saved as a RegInfo for later. The
 * listener handles the reply and then calls goBackOrNext, which pops the back stack in edit mode
 * or starts the main fragment in first-run mode. isClicked is shared between the click debounce
 * and the network callback.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.utils.ApiHelper;
import com.renrinix.minikitneo2.android.utils.DialogUtils;
import com.renrinix.minikitneo2.android.utils.PrefUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = RegisterFragment.class.getSimpleName();
    public static final String EMAIL_VERIFICATION_REGEX = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,7}";
    public static final String EDIT = "edit";

    private EditText email;
    private EditText confirmEmail;
    private TextView cbTermsOfUse;
    private TextView linkTermsOfUse;
    private TextView cbAgreeNewsletter;
    private View btnCreateAccount;
    private Button btnRemindLater;
    /**
     * True when the EDIT argument is set. It changes the header, the label of the remind-later
     * button and where goBackOrNext leads.
     */
    private boolean isEditRegistration;

    private InputMethodManager imm;
    View view;

    /**
     * Debounce flag, cleared 100 ms after a click and again when the registration callback
     * finishes.
     */
    private boolean isClicked = false;
    private boolean isAgreeNewsletter = false;
    private boolean isTermsOfUse = false;
    /**
     * Shared by both email fields and placed before their 64-character length limit.
     */
    private InputFilter inputFilter = new SpecCharFilter();

    /**
     * Runs when sendRegInfo finishes. If the fragment is detached, the dialog and preference work
     * and goBackOrNext are skipped, but isClicked is still reset.
     */
    private FutureCallback<com.google.gson.JsonObject> mRegisterationListener = new FutureCallback<JsonObject>() {

        public void onCompleted(Exception e, JsonObject result) {
            Activity context = getActivity();

            if (context != null) {
                // The progress dialog shown by onClick is removed first, whatever the outcome.
                DialogUtils.removeProgressDialog(getActivity());

                if (e != null) {
                    // send failed
                    Log.e(TAG, "Registration info send failed: " + e.toString());

                    // Only a failure while the network is down is queued for retry through
                    // delayRegistration; other send errors are just logged.
                    if (!isNetworkAvaliable()) {
                        delayRegistration();
                    }
                } else {
                    // A reply with a detail field counts as an API error; only a reply without it
                    // counts as success.
                    JsonElement detail = result.get("detail");

                    if (detail != null) {
                        // api send errors
                        Log.e(TAG, "Registration info send failed, api error: " + detail.toString());
                    } else {
                        // send succeed
                        Log.i(TAG, "Registration info send: all ok");

                        PrefUtils.setRegisterEmail(context, email.getText().toString());
                        PrefUtils.setAppLaunchCounter(context, -1);
                    }
                }
            }

            isClicked = false;
            // Navigation happens after every outcome, success or failure, as long as the fragment
            // is still attached.
            if (context != null) {
                goBackOrNext();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);

        email = (EditText) rootView.findViewById(R.id.email);
        confirmEmail = (EditText) rootView.findViewById(R.id.email_confirm);
        cbTermsOfUse = (TextView) rootView.findViewById(R.id.terms_of_use);
        linkTermsOfUse = (TextView) rootView.findViewById(R.id.terms_of_use_text);
        // Underlines the terms-of-use text so it reads as a link; tapping it opens the legal
        // notice.
        linkTermsOfUse.setPaintFlags(linkTermsOfUse.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cbAgreeNewsletter = (TextView) rootView.findViewById(R.id.newsletter);

        cbTermsOfUse.setOnClickListener(this);
        linkTermsOfUse.setOnClickListener(this);
        cbAgreeNewsletter.setOnClickListener(this);

        // Restores the selected state from the fields, which keep their values when the view is
        // rebuilt for the same fragment instance.
        cbAgreeNewsletter.setSelected(isAgreeNewsletter);
        cbTermsOfUse.setSelected(isTermsOfUse);

        btnCreateAccount = rootView.findViewById(R.id.btnRegister);
        btnCreateAccount.setOnClickListener(this);

        btnRemindLater = (Button) rootView.findViewById(R.id.btnRemindLater);
        btnRemindLater.setOnClickListener(this);

        // The keyboard action on the confirm field submits the form as if Register were tapped.
        // Returning false leaves the default action handling in place.
        confirmEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent evt) {
                btnCreateAccount.performClick();
                return false;
            }
        });

        email.setFilters(new InputFilter[] { inputFilter, new InputFilter.LengthFilter(64) });
        confirmEmail.setFilters(new InputFilter[] { inputFilter, new InputFilter.LengthFilter(64) });

        // Both fields are prefilled with any stored registration email, so a previous entry passes
        // the match check unchanged.
        String regEmail = PrefUtils.getRegisterEmail(getActivity());
        email.setText(regEmail);
        confirmEmail.setText(regEmail);

        email.setOnClickListener(this);
        // Each email field clears its hint while it has focus and restores it when focus leaves;
        // the confirm field below does the same.
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused == false) {
                    email.setHint(getString(R.string.registration_email));
                } else {
                    email.setHint("");
                }
            }
        });

        confirmEmail.setOnClickListener(this);
        confirmEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused == false) {
                    confirmEmail.setHint(getString(R.string.registration_confirm_email));
                } else {
                    confirmEmail.setHint("");
                }
            }
        });

        // EDIT reads as false when arguments exist but lack the key.
        if (getArguments() != null) {
            isEditRegistration = getArguments().getBoolean(EDIT);
        }

        if (isEditRegistration) {
            btnRemindLater.setText(R.string.cancel);
            initHeader(rootView, R.string.registration_modify_title);
            rootView.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_header_right).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        }

        if (!isEditRegistration) {
            // In first-run mode the whole header, including its back button, is hidden.
            rootView.findViewById(R.id.headerlayout).setVisibility(View.GONE);
        }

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
            }, 100);

            // Taps on the email fields keep the keyboard open; any other control closes it first.
            if (v.getId() != R.id.email && v.getId() != R.id.email_confirm) {
                hideKeys();
            }

            switch (v.getId()) {
                case R.id.terms_of_use:
                    isTermsOfUse = !isTermsOfUse;
                    cbTermsOfUse.setSelected(isTermsOfUse);
                    break;
                case R.id.terms_of_use_text:
                    MainActivity activity = (MainActivity) getActivity();
                    activity.startLegalNoticeFragment(LegalNoticeFragment.REGISTRATION_MODE);
                    break;

                case R.id.newsletter:
                    isAgreeNewsletter = !isAgreeNewsletter;
                    cbAgreeNewsletter.setSelected(isAgreeNewsletter);
                    break;
                case R.id.btnRegister:
                    // validateForm shows its own alert when a check fails.
                    if (validateForm()) {
                        if (isNetworkAvaliable()) {
                            Log.i("com.renrinix.minikitneo2.android.fragment.RegisterFragment.java.166", "getActivity()==null?" + (getActivity() == null) + "");
                            new DialogUtils.ProgressDialogBuilder(getActivity()).setMessage(R.string.registration_please_wait).show();
                            ApiHelper.sendRegInfo(getActivity(), createDataJson(), mRegisterationListener);

                            // The email is stored as soon as the request is sent, before the reply
                            // arrives. The callback stores it again on success.
                            PrefUtils.setRegisterEmail(getActivity(), email.getText().toString());
                        } else {
                            // Offline: the entry is queued and the screen is left at once, without
                            // a progress dialog.
                            delayRegistration();
                            goBackOrNext();
                        }
                    }
                    break;
                case R.id.btnRemindLater:
                    goBackOrNext();
                    break;
                case R.id.btn_back:
                    getFragmentManager().popBackStack();
                    break;
            }
        }
    }

    /**
     * Looks up the view that currently holds focus in the activity and hides the keyboard from
     * that view's window.
     */
    private void hideKeys() {
        Log.i("com.renrinix.minikitneo2.android.fragment_RegisterFragment.java", "hideKeys");
        if (getActivity() != null)
            view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private boolean validateForm() {
        boolean result = false;
        String sEmail = email.getText().toString();
        String sConfirmEmail = confirmEmail.getText().toString();
        String errorMessage = "";

        if (sEmail.equals("") && sConfirmEmail.equals("")) {
            errorMessage = getString(R.string.registration_empty_fields);
        } else if (!sEmail.matches(EMAIL_VERIFICATION_REGEX)) {
            errorMessage = getString(R.string.registration_invalid_email_format);
        } else if (!sEmail.equals(sConfirmEmail)) {
            errorMessage = getString(R.string.registration_different_emails);
        } else if (!isTermsOfUse) {
            errorMessage = getString(R.string.registration_dont_agree_with_terms);
        } else {
            result = true;
        }

        if (!result) {
            DialogUtils.showAlert(getActivity(), getString(R.string.dialog_title_error), errorMessage, null, false);
        }

        return result;
    }

    /**
     * Builds the request body from the email text, the newsletter opt-in and the device's default
     * language code, such as "en".
     */
    private JsonObject createDataJson() {
        JsonObject json = new JsonObject();
        json.addProperty("email", email.getText().toString());
        json.addProperty("optin", isAgreeNewsletter);
        json.addProperty("lang", Locale.getDefault().getLanguage());

        return json;
    }

    /**
     * Edit mode returns to the previous screen; first-run mode moves on to the main fragment.
     */
    private void goBackOrNext() {
        if (isEditRegistration) {
            getFragmentManager().popBackStack();
        } else {
            ((MainActivity) getActivity()).startMainFragment();
        }
    }

    /**
     * Stores the current email and opt-in as a RegInfo, using the application context. Does
     * nothing when the fragment is detached.
     */
    private void delayRegistration() {
        if (getActivity() != null) {
            Context context = getActivity().getApplicationContext();
            String emailStr = email.getText().toString();

            RegInfo regInfo = new RegInfo(emailStr, isAgreeNewsletter);

            PrefUtils.setDelayedRegInfo(context, regInfo);
        }
    }

    /**
     * Delegates to MainActivity.checkNetworkStatus, so the fragment must be attached to a
     * MainActivity.
     */
    private boolean isNetworkAvaliable() {
        return ((MainActivity) getActivity()).checkNetworkStatus();
    }

    /**
     * Immutable pair of email and newsletter opt-in, kept for a registration that is sent later.
     */
    public static class RegInfo {

        final String email;
        final boolean isAgreeNewsletter;

        public RegInfo(String email, boolean isAgreeNewsletter) {
            this.email = email;
            this.isAgreeNewsletter = isAgreeNewsletter;
        }

        public String getEmail() {
            return email;
        }

        public boolean isAgreeNewsletter() {
            return isAgreeNewsletter;
        }
    }

    /**
     * Strips every character outside letters, digits and _.@- from typed or pasted text, using the
     * light pattern. For example, typing "a+b c" enters "abc". The returned sequence replaces the
     * inserted range.
     */
    public static class SpecCharFilter implements InputFilter {

        public static final String FILTER_REGEX = "[^a-zA-Z0-9_&.@+!#$%'*/=?\\^`{|}~-]";
        public static final String LIGHT_FILTER_REGEX = "[^a-zA-Z0-9_.@-]";

        public static final Pattern filterPattern = Pattern.compile(LIGHT_FILTER_REGEX);

        public CharSequence filter(CharSequence source, int start, int end, 
                                   Spanned dest, int dstart, int dend) {
            return filterPattern.matcher(source.subSequence(start, end)).replaceAll("");
        }
    }
}
