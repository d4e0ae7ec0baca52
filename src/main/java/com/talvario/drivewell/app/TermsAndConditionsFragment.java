/*
 * Shows the terms that match a profile's plan and registers that profile once the user agrees.
 * newInstance stores the Profile in the fragment arguments. onActivityCreated reads it back, picks
 * the matching TERMS_ material from its handleSuffix and loads it into the web view. It also wires
 * a checkbox that gates the Continue button. Continue calls the account manager's register with
 * the profile; only a failed response is acted on here, by showing a mapped error dialog.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.widgets.DwWebView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RegisterResponse;

public class TermsAndConditionsFragment extends DwFragment {
    public static String TAG = "TermsAndConditionsFragment";
    public static final String ARG_PROFILE = "profile";

    public final AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.TERMS;

    /**
     * The profile travels as a Parcelable argument, so it is still there when the fragment is
     * recreated; onActivityCreated reads it back under ARG_PROFILE.
     */
    public static TermsAndConditionsFragment newInstance(Profile profile) {
        TermsAndConditionsFragment f = new TermsAndConditionsFragment();
        CLog.v(TAG, "TermsAndConditionsFragment newInstance");
        Bundle args = new Bundle();
        args.putParcelable(ARG_PROFILE, profile);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_terms_and_conditions;
        mTitleResId = R.string.menu_terms_and_conditions;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
        analyticsLogger.logAnalytics(SCREEN, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSoftKeyboard();
        analyticsLogger.logAnalytics(SCREEN, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Button termsContinueButton = (Button) mFragmentView.findViewById(R.id.termsContinueButton);

        final CheckBox agreeOnTermsCheckBox = (CheckBox) mActivity.findViewById(R.id.agreeOnTermsCheckBox);
        final DwWebView termsWebView = (DwWebView) mFragmentView.findViewById(R.id.termsWebView);

        // The fragment must be built through newInstance: without ARG_PROFILE, profile is null and
        // reading handleSuffix throws.
        final Profile profile = getArguments().getParcelable(ARG_PROFILE);
        String subhandle = profile.handleSuffix;
        // A null or empty suffix selects the trial terms. For example, suffix GOLD gives the key
        // TERMS_GOLD, while null gives TERMS_TRIAL.
        if (subhandle == null || subhandle.isEmpty()) {
            subhandle = "TRIAL";
        }

        final String tc_latest = "TERMS_" + subhandle;

        final MarketingMaterial m = mMarketing.resolve(tc_latest);
        CLog.v(TAG, "m=" + m);
        // If the material or its text is missing, the user gets a long toast and an error is
        // logged. The button setup below still runs, so the web view stays empty.
        if (m == null || m.text == null) {
            toast(TAG, tc_latest + " missing from Marketing Materials", Toast.LENGTH_LONG);
            CLog.e(TAG, tc_latest + " missing from Marketing Materials m=" + m, null);
        } else {
            final String dataToDisplay = m.text;
            termsWebView.loadDataWithBaseURL("", dataToDisplay, "text/html; charset=UTF-8", "UTF-8", null);

        }

        // The button is disabled and the box unchecked each time the activity is created, so
        // agreement has to be given again after recreation.
        termsContinueButton.setEnabled(false);
        agreeOnTermsCheckBox.setChecked(false);

        // After every click the button's enabled state copies the box, so unchecking disables
        // Continue again.
        agreeOnTermsCheckBox.setOnClickListener(view -> termsContinueButton.setEnabled(agreeOnTermsCheckBox.isChecked()));

        termsContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click sends a register request built from the unchanged argument profile,
                // and the response arrives in post.
                mModel.getAccountManager().register(profile, new NetworkCallback<RegisterResponse<Profile>>() {
                    @Override
                    public void post(RegisterResponse<Profile> registerResponse) {
                        CLog.v(TAG, "onRegisterResponse " + registerResponse);
                        // Only failures are handled. The response is mapped through
                        // appserver_error_code_strings into a dialog built with the ok, sorry and
                        // network_error_body strings. A successful response is not acted on in
                        // this class.
                        if (!registerResponse.isSuccess) {
                            new ErrorCodeToErrorMessage<RegisterResponse<Profile>>(TAG)
                                    .showErrorInDialog(mActivity, registerResponse, R.array.appserver_error_code_strings,
                                            R.string.ok,
                                            R.string.sorry,
                                            R.string.network_error_body);
                        }
                    }
                });

            }
        });
    }
}
