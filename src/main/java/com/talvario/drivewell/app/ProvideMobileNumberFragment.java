/*
 * Reuses the email screen for a mobile number, with the same view ids, button and push flow, but
 * its own layout, a phone validity check and phone input formatting. A skip link calls
 * handleSuccess directly, moving on without pushing any profile.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.SMSUtils;
import com.talvario.sdk.CLog;

public class ProvideMobileNumberFragment extends ProvideEmailFragment {
    public static final String TAG = "ProvideMobileNumberFragment";

    public static ProvideMobileNumberFragment newInstance() {
        ProvideMobileNumberFragment fragment = new ProvideMobileNumberFragment();
        CLog.v(TAG, "ProvideMobileNumberFragment newInstance");
        return fragment;
    }

    public ProvideMobileNumberFragment() {
        // Required empty public constructor
    }

    @Override
    public boolean isValidInput(CharSequence s) {
        return SMSUtils.isValidUSCanadianNumber(s.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after super.onActivityCreated, which binds mEmailEditText and attaches the
        // validation watcher.
        setupInputField();

        TextView skipButton = (TextView) mFragmentView.findViewById(R.id.skipButton);
        // Skipping leaves mActivity.mProfile unchanged and sends no request.
        skipButton.setOnClickListener(v -> handleSuccess());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is replaced; the title set by the parent's onCreate stays.
        mLayoutResId = R.layout.fragment_provide_mobile;
    }

    public void setupInputField() {
        mEmailEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        mEmailEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    @Override
    public void updateProfile() {
        // Unlike the email version, the input is trimmed and reformatted by SMSUtils before it is
        // stored in the mobile field; the email field is not touched.
        mActivity.mProfile.mobile = SMSUtils.formatInputToUSCanadianNumber(mEmailEditText.getText().toString().trim());
    }
}
