/*
 * Shows the terms-and-conditions page that a user must accept before registration is sent.
 * loadTerms sends a preregister request carrying only the email and regToken from the argument
 * profile. Its response picks a marketing material keyed by a handle suffix and loads that
 * material into a WebView. The continue button stays disabled until the agree box is checked;
 * pressing it sends the full argument profile to register. The outcome arrives in
 * onRegisterResponse, which records the location preference on success or shows an error dialog on
 * failure.
 */
package com.talvario.drivewell.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.squareup.otto.Subscribe;
import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.MarketingMaterials;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.PreregisterResponse;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RegisterResponse;

/**
 * The SCREEN value is logged as opened in onResume and as closed in onPause, so each visible
 * period gives one open/close pair.
 */
public class RegisterTermsFragment extends DwFragment {
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.TERMS;

    public static final String TAG = "RegisterTermsFragment";
    public WebView mTermsWebView;

    public static final String ARG_PROFILE = "profile";

    public RegisterTermsFragment() {
    }

    public static RegisterTermsFragment newInstance() {
        RegisterTermsFragment f = new RegisterTermsFragment();
        CLog.v(TAG, "RegisterTermsFragment newInstance");
        return f;
    }

    /**
     * Falls back to an empty Profile when no arguments are set. It passes no callback, so
     * onRegisterResponse, the subscriber for RegisterResponse events, handles the result.
     */
    public void continueButtonClicked() {
        Profile profile = getArguments() != null ? getArguments().getParcelable(ARG_PROFILE) : new Profile();
        mModel.getAccountManager().register(profile, null);
    }

    /**
     * mTermsWebView doubles as a done flag. It is assigned inside the response callback even when
     * no material resolves, so once any response arrives, later calls from onResume or
     * onMarketingMaterialsResponse return at once. Calls made before the first response each send
     * another preregister request.
     */
    public void loadTerms() {
        if (mTermsWebView != null) {
            return;
        }

        // Only email and regToken are copied into a fresh Profile for preregister; any other field
        // of the argument profile is left out of that request.
        Profile src = getArguments() != null ? getArguments().<Profile>getParcelable(ARG_PROFILE) : null;
        Profile profile = new Profile();
        if (src != null) {
            profile.email = src.email;
            profile.regToken = src.regToken;
        }
        getModel().getAccountManager().preregister(profile, new NetworkCallback<PreregisterResponse<Profile>>() {
            @Override
            public void post(PreregisterResponse<Profile> result) {
                mTermsWebView = (WebView)mFragmentView.findViewById(R.id.termsWebView);
                // The key is "TERMS_" plus the response's handleSuffix only when the call
                // succeeded and a suffix came back. For example, suffix "GOLD" gives "TERMS_GOLD".
                // Any failure or missing suffix falls back to "TERMS_TRIAL".
                MarketingMaterial terms = result.isSuccess && result.handleSuffix != null ? mMarketing.resolve(Helpers.newBuilder("TERMS_").append(result.handleSuffix).toString()) : mMarketing.resolve("TERMS_" + "TRIAL");
                // Inline HTML text takes priority over a URL. If the material has neither, or
                // nothing resolved, the view stays blank.
                if (terms != null) {
                    if (terms.text != null) {
                        mTermsWebView.loadDataWithBaseURL("", terms.text, "text/html; charset=UTF-8", "UTF-8", null);
                    } else if (terms.url != null) {
                        mTermsWebView.loadUrl(terms.url);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadTerms();

        final Button continueButton;
        final CheckBox agreeCheckBox;

        //Locate inputs for user input
        continueButton = (Button) mFragmentView.findViewById(R.id.termsContinueButton);
        // The checkbox is looked up through the activity rather than the fragment view, unlike the
        // button above.
        agreeCheckBox = (CheckBox) mActivity.findViewById(R.id.agreeOnTermsCheckBox);

        //Disable button and unselect box
        continueButton.setEnabled(false);
        agreeCheckBox.setChecked(false);

        //Enable button when click check box
        agreeCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button state follows the box on every click, so unchecking disables continue
                // again.
                if (agreeCheckBox.isChecked()) {
                    continueButton.setEnabled(true);
                } else {
                    continueButton.setEnabled(false);
                }

            }
        });

        //Continue Button Actions
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continueButtonClicked();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_terms_and_conditions;
        mTitleResId = R.string.menu_register_trial;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(super.TAG, "onCreateOptionsMenu");
        menu.clear();
        // The menu is cleared first so that no inherited items remain. The login entry is added
        // only when the showTermsPageLoginMenu resource is true.
        if (mActivity != null && mActivity.getResources().getBoolean(R.bool.showTermsPageLoginMenu)) {
            inflater.inflate(R.menu.menu_login, menu);
        }
    }

    @Subscribe
    public void onMarketingMaterialsResponse(MarketingMaterials result) {
        // Cached materials count as usable too, which lets the terms load even when the refresh
        // itself failed.
        if (result.isSuccess || result.isCached()) {
            loadTerms();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_login:
                mActivity.showFragment("LoginRequestPinFragment", LoginRequestPinFragment.newInstance());
                break;

            default:
                break;
        }
        // Returns false even after handling the login item.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logAnalytics(SCREEN, false /* isOpen*/);
    }

    @Subscribe
    public void onRegisterResponse(RegisterResponse<Profile> msg) {
        Helpers.logVerbose("onRegisterResponse ", msg, TAG);
        if (msg.isSuccess) {
            // A zip in the returned profile marks the location as already entered by the user,
            // stored under USER_ENTERED_LOCATION.
            if (msg.profile.zip != null) {
                SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
                editor.putBoolean("USER_ENTERED_LOCATION", true);
                editor.apply();
            }

            CLog.d(TAG, Helpers.newBuilder("Registration from RegisterTermsFragment success: ").append(msg.rawBody).toString());
        } else { // fail
            // Failures map the response's error code through appserver_error_code_strings to a
            // dialog message, with network_error_body used as the generic body.
            new ErrorCodeToErrorMessage<RegisterResponse>(TAG)
                    .showErrorInDialog(mActivity, msg,
                            R.array.appserver_error_code_strings,
                            R.string.ok, R.string.sorry, R.string.network_error_body);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.logAnalytics(SCREEN, true /* isOpen */);
        hideSoftKeyboard();
        loadTerms();
    }
}
