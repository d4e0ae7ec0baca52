/*
 * One step of the enable-tag flow: it receives nickname, VIN, registration and a navigation flag
 * through its arguments bundle and forwards all four to EnableTagV1ScanFragment when Continue is
 * tapped. A Bluetooth warning view is refreshed on resume and whenever a Device.BluetoothState
 * event reaches the Otto @Subscribe method.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Device;

import app.helpers.Helpers;

import com.squareup.otto.Subscribe;

public class EnableTagV1ActivateFragment extends DwFragment {

    public static String TAG = EnableTagV1ActivateFragment.class.getSimpleName();
    public BluetoothWarningTextView mBtWarningTextView;
    public static final String ARG_NICKNAME = "nickname";
    public static final String ARG_VIN = "vin";
    public static final String ARG_REGISTRATION = "registration";
    public static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";
    public boolean mIsNavigationDisabled;

    public EnableTagV1ActivateFragment() {
    }

    /**
     * Any of the strings may be null; the nickname screen passes null for nickname or registration
     * depending on configuration.
     */
    public static EnableTagV1ActivateFragment newInstance(boolean isNavigationDisabled, String nickname, String vin, String registration) {
        EnableTagV1ActivateFragment fragment = new EnableTagV1ActivateFragment();

        CLog.v(TAG, "EnableTagActivateFragment newInstance");
        Bundle args = new Bundle();
        args.putString(ARG_NICKNAME, nickname);
        args.putString(ARG_VIN, vin);
        args.putString(ARG_REGISTRATION, registration);
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, isNavigationDisabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments exist only when built through newInstance; with the bare constructor
        // getArguments() returns null and these reads throw.
        String nickname = getArguments().getString(ARG_NICKNAME);
        String registration = getArguments().getString(ARG_REGISTRATION);
        String vin = getArguments().getString(ARG_VIN);
        mIsNavigationDisabled = getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);
        // The listener captures these locals, so Continue forwards the values exactly as read
        // here.
        mFragmentView.findViewById(R.id.enableTagContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment(EnableTagV1ScanFragment.TAG,
                        EnableTagV1ScanFragment.newInstance(mIsNavigationDisabled, nickname, vin, registration));
            }
        });

        // The bus handler and onResume call refresh on this view, so both depend on this lookup
        // having run first.
        mBtWarningTextView = (BluetoothWarningTextView) mFragmentView.findViewById(R.id.enableTagBluetoothWarning);
    }

    @Subscribe
    public void onBluetoothStateChanged(Device.BluetoothState state) {
        Helpers.logVerbose("onBluetoothStateChanged ", state, TAG);
        mBtWarningTextView.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_enable_tag_v1_activate;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBtWarningTextView.refresh();
        hideSoftKeyboard();
    }
}
