/*
 * Welcome screen that offers Facebook login or email registration. The constructor and onCreate
 * store the layout and title resource ids in fields inherited from DwFragment. The click handlers
 * are wired in onActivityCreated, once mFragmentView exists. The action bar is hidden in onResume
 * and shown again in onPause, so it is hidden only while this screen is in the foreground.
 */
package com.talvario.drivewell.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;

public class WelcomeFacebookFragment extends DwFragment {
    public static final String TAG = "WelcomeFragment";

    /**
     * When true, onResume shows the version label even in release mode; it is read only there, so
     * it must be set before the fragment resumes.
     */
    public boolean     mForceShowVersionString = false;

    public WelcomeFacebookFragment() {
        mLayoutResId = R.layout.fragment_welcome_facebook;
    }

    public static WelcomeFacebookFragment newInstance() {
        WelcomeFacebookFragment fragment = new WelcomeFacebookFragment();
        CLog.v(TAG, "WelcomeFragment newInstance");
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The terms/privacy view is wired only when the boolean resource says explicit acceptance
        // is not required. If supportTermsUrl is empty, the view is made visible and the links in
        // its text become tappable through LinkMovementMethod. If the URL is not empty, tapping
        // anywhere on the view opens it with ACTION_VIEW instead, and the view keeps the
        // visibility set in the layout.
        if (!getResources().getBoolean(R.bool.explicitTermsAndConditionsAcceptance)) {
            TextView view = (TextView) mFragmentView.findViewById(R.id.welcomeTosPrivacyPolicy);
            final String termsUrl = getString(R.string.supportTermsUrl);
            if (termsUrl.isEmpty()) {
                view.setMovementMethod(LinkMovementMethod.getInstance());
                view.setVisibility(View.VISIBLE);
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                        startActivity(i);
                    }
                });
            }
        }


        mFragmentView.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Facebook login is handled entirely by the host activity.
                mActivity.loginWithFacebook();
            }
        });

        mFragmentView.findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The registration screen is chosen by this name string, so it must match what
                // showFragment expects.
                mActivity.showFragment("RegistrationFragment");
            }
        });

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitleResId = R.string.menu_welcome;
    }


    @Override
    public void onPause() {
        super.onPause();

        // Brings back the action bar that onResume hid, so the next screen has it.
        mActivity.getSupportActionBar().show();
        CLog.v(TAG, "onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();

        mActivity.getSupportActionBar().hide();
        CLog.v(TAG, "onResume()");

        // On non-release builds, or when forced, the label shows the prod version or a dev marker;
        // otherwise it keeps its layout visibility.
        if (!mConfig.isReleaseMode() || mForceShowVersionString) {
            String version = mConfig.getProdVersionOrDev();

            TextView view = (TextView) mFragmentView.findViewById(R.id.welcomeVersionTextView);
            view.setText(version);
            view.setVisibility(View.VISIBLE);
        }
    }

}
