/*
 * Collects an email address and enables the submit button only while the text passes
 * EmailUtils.isValidEmail. A submit copies the input into the activity's shared
 * mActivity.mProfile, shows loading and pushes that profile through the account manager. The
 * result callback either moves on to TabFragment through handleSuccess or fills an error summary
 * box. Subclasses change the validation, the profile field written and the layout by overriding
 * isValidInput, updateProfile and onCreate.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.util.EmailUtils;

public class ProvideEmailFragment extends DwFragment {
    public static final String TAG = "ProvideEmailFragment";
    // the fragment initialization parameters
    public static final String ARG_PROFILE = "profile";

    public EditText mEmailEditText;

    public RelativeLayout mErrorLayout;
    public TextView mErrorMessage;
    public TextView mErrorHeader;

    public StandardButtonHelper mButton;

    public static ProvideEmailFragment newInstance() {
        ProvideEmailFragment fragment = new ProvideEmailFragment();
        CLog.v(TAG, "ProvideEmailFragment newInstance");
        return fragment;
    }

    public ProvideEmailFragment() {
        // Required empty public constructor
    }

    public void handleSuccess(){
        mActivity.showFragment("TabFragment");
    }

    /**
     * Called on every text change to decide whether the button is enabled; subclasses override it
     * with their own check.
     */
    public boolean isValidInput(CharSequence s) {
        return EmailUtils.isValidEmail(s.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");

        mErrorLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
        mEmailEditText = (EditText) mFragmentView.findViewById(R.id.emailEditText);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent and then added to mErrorLayout by hand, so the box lives
        // inside the fragment's error layout.
        View errorView = inflater.inflate(R.layout.error_summary_box, null);
        mErrorMessage = (TextView) errorView.findViewById(R.id.errorSummaryTextView);
        mErrorHeader = (TextView) errorView.findViewById(R.id.summaryHeaderText);
        mErrorLayout.addView(errorView);
        // Default state for error field is hidden.
        mErrorLayout.setVisibility(View.GONE);
        // Tapping the error box dismisses it; any text change also hides it.
        mErrorLayout.setOnClickListener(v -> {
            mErrorLayout.setVisibility(View.GONE);
        });

        mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout, R.id.standardButtonText, R.id.standardButtonLoading);
        // The button starts disabled, so nothing can be submitted until a text change produces
        // valid input.
        mButton.setEnabled(false);

        /*
         * Additional email validation
         */
        mEmailEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mErrorLayout.setVisibility(View.GONE);
                mButton.setEnabled(isValidInput(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // updateProfile must run before pushProfile, because pushProfile sends mActivity.mProfile,
        // which only holds the typed value after that call.
        mButton.setOnClickListener(v -> {
            updateProfile();
            mButton.setLoading(true);
            pushProfile(mActivity.mProfile);
            hideSoftKeyboard();
        });

        // Next and Done submit only while the button is enabled, but both actions are consumed
        // either way, so the keyboard action does nothing else when the input is invalid.
        mEmailEditText.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                if (mButton.isEnabled()) {
                    mButton.performClick();
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Returns the lock_provide_email_screen flag, or false when the fragment has no context.
     */
    @Override
    public boolean onBackPressed() {
        boolean rc = false;

        Context ctx = getContext();
        if (ctx != null) {
            rc = ctx.getResources().getBoolean(R.bool.lock_provide_email_screen);
        }

        return rc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_provide_email;
        mTitleResId = R.string.menu_auth_pin;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSoftKeyboard();
    }

    /**
     * Loading is turned off only in skipped and post. A skipped request shows an error built from
     * the activity's profile, since there is no response. enqueued and deauthorized only log, so
     * the button stays in its loading state. In post, success moves on through handleSuccess, and
     * failure shows an error built from the returned profile.
     */
    public void pushProfile(Profile profile) {
        mModel.getAccountManager().pushProfile(profile, new QueuedNetworkCallback<Profile>() {
            @Override
            public void skipped() {
                mButton.setLoading(false);
                CLog.e(TAG, "Network request is rejected by Scheduler for updating profile", null);
                ErrorCodeToErrorMessage showErrorMessage = new ErrorCodeToErrorMessage<Profile>(TAG);
                showErrorMessage.showError(mActivity, mActivity.mProfile, mErrorLayout,
                        mErrorHeader, mErrorMessage, R.array.appserver_error_code_strings,
                        R.string.network_error_body, R.array.appserver_error_title_strings);


            }

            @Override
            public void enqueued() { CLog.d(TAG, "Request to update email enqueued."); }

            @Override
            public void deauthorized(Profile profile) { CLog.d(TAG, "User de authorized"); }

            @Override
            public void post(Profile profile) {
                mButton.setLoading(false);
                if (profile.isSuccess) {
                    handleSuccess();
                } else {
                    ErrorCodeToErrorMessage showErrorMessage = new ErrorCodeToErrorMessage<Profile>(TAG);
                    showErrorMessage.showError(mActivity, profile, mErrorLayout,
                            mErrorHeader, mErrorMessage, R.array.appserver_error_code_strings,
                            R.string.network_error_body, R.array.appserver_error_title_strings);

                }
            }
        });
    }


    public void updateProfile() {
        // Stores the raw text without trimming. The button only allowed this submit after the text
        // passed isValidInput.
        mActivity.mProfile.email = mEmailEditText.getText().toString();
    }
}
