/*
 * Adjusts the PIN-request login screen. The id field gets a numeric keyboard. The supplied text
 * watcher re-evaluates the continue button on every edit, with shouldEnableContinueButton deciding
 * the state.
 */
package com.talvario.enterprise.driveright;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;

import com.talvario.sdk.CLog;

public class LoginRequestPinFragment extends com.talvario.drivewell.app.LoginRequestPinFragment {

    public static LoginRequestPinFragment newInstance() {
        LoginRequestPinFragment fragment = new LoginRequestPinFragment();
        CLog.v("LoginRequestPinFragment", "LoginRequestPinFragment newInstance");
        return fragment;
    }

    @Override
    public TextWatcher getTextWatcher() {

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every change, deletions included, so the button always reflects
                // the current input.
                boolean enabled = shouldEnableContinueButton();
                mButton.setEnabled(enabled);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super.onActivityCreated so the numeric input type is the last one applied to
        // mIdEditText.
        mIdEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

}
