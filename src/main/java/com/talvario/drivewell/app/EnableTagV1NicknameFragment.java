/*
 * Collects a vehicle nickname and, when configured, a VIN, then routes to the next enable-tag
 * screen. As TextWatcher on the nickname field it keeps the continue button disabled until the
 * trimmed nickname has at least two characters. Resource booleans decide whether the VIN field is
 * shown, whether the typed text is passed as nickname or as registration, and whether the next
 * screen is registration or activation.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talvario.drivewell.R;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Device;

import app.helpers.Helpers;

import com.squareup.otto.Subscribe;

// Shows the enable tag (v1) nickname screen.
public class EnableTagV1NicknameFragment extends DwFragment implements TextWatcher {

    public static String TAG = EnableTagV1NicknameFragment.class.getSimpleName();

    public EditText mNickname;
    public EditText mVin;
    public ViewGroup mVinContainer;
    public View mDivider;

    public StandardButtonHelper mButton;
    public BluetoothWarningTextView mBtWarningTextView;
    public boolean mIsNavigationDisabled;

    public static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";


    public EnableTagV1NicknameFragment() {
    }

    public static EnableTagV1NicknameFragment newInstance(boolean isNavigationDisabled) {
        EnableTagV1NicknameFragment fragment = new EnableTagV1NicknameFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, isNavigationDisabled);
        fragment.setArguments(args);
        CLog.v(TAG, "EnableTagNicknameFragment newInstance");
        return fragment;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String nickname = s.toString().trim();

        // Needs more than one character after trimming: " A " trims to "A" and keeps the button
        // disabled, while "Al" enables it.
        boolean validNickname = nickname.length() > 1;

        mButton.setEnabled(validNickname);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIsNavigationDisabled = getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);

        mBtWarningTextView = (BluetoothWarningTextView) mFragmentView.findViewById(R.id.enableTagBluetoothWarning);
        mButton = new StandardButtonHelper(mFragmentView, R.id.enableTagNicknameButton, R.id.standardButtonText, R.id.standardButtonLoading);
        // Starts disabled because afterTextChanged runs only after the first edit.
        mButton.setEnabled(false);
        mVinContainer = (ViewGroup) mFragmentView.findViewById(R.id.vin_container);
        mNickname = (EditText) mFragmentView.findViewById(R.id.enableTagNickname);
        mVin = (EditText) mFragmentView.findViewById(R.id.enableTagVin);
        mDivider = mFragmentView.findViewById(R.id.divider);
        // Shown only when isVehicleVinEditable is true; otherwise the layout's visibility stands,
        // yet the VIN text is still read on tap.
        if (getResources().getBoolean(R.bool.isVehicleVinEditable)) {
            mVinContainer.setVisibility(View.VISIBLE);
            mDivider.setVisibility(View.VISIBLE);
        }

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String nickname = Helpers.readText(mNickname);
                final String vin = Helpers.readText(mVin);

                final boolean isRegistrationEditable = getResources().getBoolean(R.bool.isVehicleRegistrationEditable);
                // When the registration serves as nickname, the typed text fills the registration
                // slot and nickname is null.
                if (getResources().getBoolean(R.bool.enableTagUseRegistrationAsNickname)) {
                    mActivity.showFragment(EnableTagV1ActivateFragment.TAG,
                            EnableTagV1ActivateFragment.newInstance(mIsNavigationDisabled, null, vin, nickname));
                } else if (isRegistrationEditable) {
                    mActivity.showFragment(EnableTagV1RegistrationFragment.TAG,
                            EnableTagV1RegistrationFragment.newInstance(mIsNavigationDisabled, nickname));
                } else {
                    // Neither flag set: nickname and VIN go straight to activation with no
                    // registration.
                    mActivity.showFragment(EnableTagV1ActivateFragment.TAG,
                                    EnableTagV1ActivateFragment.newInstance(mIsNavigationDisabled, nickname, vin, null));
                }

            }
        });

        // Added after mButton exists, since afterTextChanged calls mButton.setEnabled.
        mNickname.addTextChangedListener(this);
    }

    @Subscribe
    public void onBluetoothStateChanged(Device.BluetoothState state) {
        Helpers.logVerbose("onBluetoothStateChanged ", state, TAG);
        mBtWarningTextView.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_enable_tag_v1_nickname;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any keyboard left open by the text fields when the screen is left.
        hideSoftKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBtWarningTextView.refresh();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
