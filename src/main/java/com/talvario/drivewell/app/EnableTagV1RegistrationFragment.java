/*
 * Collects a vehicle registration split across four text fields and hands it to the activation
 * step. newInstance stores the nickname and navigation flag as arguments, and onActivityCreated
 * reads them back. That method also attaches this fragment as the shared TextWatcher of all four
 * fields and wires the button, which starts disabled. Every edit runs afterTextChanged, which
 * enables the button only while all four fields hold non-blank text. A click joins the trimmed
 * fields with '|' through getRegistration and shows EnableTagV1ActivateFragment with a null third
 * argument. The Bluetooth warning is refreshed on resume and on each Bluetooth state event.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Device;

import com.squareup.otto.Subscribe;

/**
 * Implements TextWatcher itself, so one listener instance serves all four registration fields.
 */
public class EnableTagV1RegistrationFragment extends DwFragment implements TextWatcher {

    public static final String ARG_NICKNAME = "nickname";
    public static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";
    public StandardButtonHelper mButton;

    public BluetoothWarningTextView mBtWarningTextView;
    public EditText mRegistrationField1, mRegistrationField2, mRegistrationField3, mRegistrationField4;
    public static String TAG = EnableTagV1RegistrationFragment.class.getSimpleName();

    public boolean mIsNavigationDisabled;

    /**
     * The nickname may be null, as EnableTagV1StartFragment passes when it skips the nickname
     * step. onActivityCreated reads both keys from getArguments(), so the fragment must be created
     * through this factory.
     */
    public static EnableTagV1RegistrationFragment newInstance(boolean is_navigation_disabled, String nickname) {
        EnableTagV1RegistrationFragment fragment = new EnableTagV1RegistrationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NICKNAME, nickname);
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, is_navigation_disabled);
        fragment.setArguments(args);
        CLog.v(TAG, "EnableTagRegistrationFragment newInstance");
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the soft keyboard whenever the fragment leaves the foreground, including after
        // the button moves on to the activation step.
        mActivity.hideSoftKeyboard();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIsNavigationDisabled = getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);

        mBtWarningTextView = (BluetoothWarningTextView) mFragmentView.findViewById(R.id.enableTagBluetoothWarning);

        mRegistrationField1 = (EditText) mFragmentView.findViewById(R.id.enableTagRegistrationField1);
        mRegistrationField2 = (EditText) mFragmentView.findViewById(R.id.enableTagRegistrationField2);
        mRegistrationField3 = (EditText) mFragmentView.findViewById(R.id.enableTagRegistrationField3);
        mRegistrationField4 = (EditText) mFragmentView.findViewById(R.id.enableTagRegistrationField4);

        // Each field notifies this same object, so afterTextChanged cannot tell which field
        // changed and has to re-check all of them.
        mRegistrationField1.addTextChangedListener(this);
        mRegistrationField2.addTextChangedListener(this);
        mRegistrationField3.addTextChangedListener(this);
        mRegistrationField4.addTextChangedListener(this);

        mButton = new StandardButtonHelper(mFragmentView, R.id.enableTagRegistrationButton,
                R.id.standardButtonText, R.id.standardButtonLoading);
        // Starts disabled because all four fields are empty here; afterTextChanged is the only
        // place that changes this state.
        mButton.setEnabled(false);

        // Read once and captured as final so the click listener can forward it.
        final String nickname = getArguments().getString(ARG_NICKNAME);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getRegistration runs at click time, so the registration reflects the text as it
                // is when the button is pressed.
                mActivity.showFragment(EnableTagV1ActivateFragment.TAG,
                        EnableTagV1ActivateFragment.newInstance(mIsNavigationDisabled, nickname, null, getRegistration()));
            }
        });
    }

    /**
     * Example: fields 'AB', ' 12 ', 'C' and 'D' give 'AB|12|C|D'. EnableTagV1ScanFragment's list
     * removes every '|' when it shows a linked tag's registration.
     */
    public String getRegistration() {
        return mRegistrationField1.getText().toString().trim() + '|' +
                mRegistrationField2.getText().toString().trim() + '|' +
                mRegistrationField3.getText().toString().trim() + '|' +
                mRegistrationField4.getText().toString().trim();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Supplies the layout and title resources that DwFragment uses for this screen.
        mLayoutResId = R.layout.fragment_enable_tag_v1_registration;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the warning on each resume, because Bluetooth may have changed while the
        // fragment was paused.
        mBtWarningTextView.refresh();
    }

    /**
     * Called by the Otto bus for each Device.BluetoothState event posted to it.
     */
    @Subscribe
    public void onBluetoothStateChanged(Device.BluetoothState status) {
        Helpers.logVerbose("onBluetoothStateChanged ", status, TAG);
        mBtWarningTextView.refresh();
    }

    /**
     * Required by TextWatcher; validation only needs the final text, which afterTextChanged
     * handles.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Re-evaluates the whole form on any edit, so clearing one field disables the button again.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Checks the trimmed length, as getRegistration stores the trimmed parts.
        boolean valid = mRegistrationField1.getText().toString().trim().length() > 0
                && mRegistrationField2.getText().toString().trim().length() > 0
                && mRegistrationField3.getText().toString().trim().length() > 0
                && mRegistrationField4.getText().toString().trim().length() > 0;

        mButton.setEnabled(valid);
    }
}
