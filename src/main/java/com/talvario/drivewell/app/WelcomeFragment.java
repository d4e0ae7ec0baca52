/*
 * Welcome screen with register and login buttons. A single onClick handles both buttons by view id
 * and asks the host activity to show the matching fragment by name. onResume hides the action bar
 * and onStop restores it, so it stays hidden while the screen is paused but still visible.
 * Non-release builds also show the version string.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;

public class WelcomeFragment extends DwFragment implements View.OnClickListener {
    public static final String TAG = "WelcomeFragment";
    public TextView mLoginTextView;
    public Button mRegisterButton;
    /**
     * When true, onResume shows the version label even in release mode; it must be set before the
     * fragment resumes.
     */
    public boolean     mForceShowVersionString = false;


    public WelcomeFragment() {
        mLayoutResId = R.layout.fragment_welcome;
    }

    public static WelcomeFragment newInstance() {
        WelcomeFragment fragment = new WelcomeFragment();
        CLog.v(TAG, "WelcomeFragment newInstance");
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment is itself the listener for both buttons, so onClick must tell them apart by
        // id.
        mFragmentView.findViewById(R.id.register).setOnClickListener(this);
        mFragmentView.findViewById(R.id.login).setOnClickListener(this);

        TextView view = (TextView) mFragmentView.findViewById(R.id.welcomeTosPrivacyPolicy);
        // This layout may not contain the terms/privacy view; when it does, the links in its text
        // are made tappable.
        if (view != null) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        // Clicks from any other view that uses this listener are logged and ignored.
        if (v.getId() == R.id.register) {
            mActivity.showFragment("RegistrationFragment");
        } else if (v.getId() == R.id.login) {
            mActivity.showFragment("LoginRequestPinFragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitleResId = R.string.menu_welcome;
    }


    @Override
    public void onPause() {
        super.onPause();

        CLog.v(TAG, "onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();

        mActivity.getSupportActionBar().hide();
        CLog.v(TAG, "onResume()");

        // The version label is shown only on non-release builds or when forced; otherwise it keeps
        // its layout visibility.
        if (!mConfig.isReleaseMode() || mForceShowVersionString) {
            String version = mConfig.getProdVersionOrDev();

            TextView view = (TextView) mFragmentView.findViewById(R.id.welcomeVersionTextView);
            view.setText(version);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the hide in onResume; because it runs in onStop rather than onPause, the bar
        // stays hidden while the screen is paused.
        mActivity.getSupportActionBar().show();
    }
}
