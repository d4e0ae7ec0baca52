/*
 * Starts a login from the query parameters of a Uri passed in the fragment arguments and reports
 * any failure in a dialog. onActivityCreated reads an email and an auth code from the Uri and
 * sends them to the account manager as a PIN authentication request. The result comes back
 * separately as an AuthPinResponse delivered to the Otto subscriber. A missing value, or a
 * response that is not a success, shows ErrorDialogFragment, and dismissing that dialog moves on
 * to the welcome screen. The action bar is hidden while the fragment is resumed and shown again on
 * pause.
 */
package com.talvario.drivewell.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;

import com.squareup.otto.Subscribe;

public class AutoLoginFragment extends DwFragment {

    public static final String TAG = "AutoLoginFragment";
    public static final String DATA = "data";
    public static final String EMAIL = "email";
    public static final String AUTH_CODE = "auth_code";

    public AutoLoginFragment() {
        // Sets the inherited layout id in the constructor, so it is in place before any lifecycle
        // callback runs.
        mLayoutResId = R.layout.fragment_auto_login;
    }

    public static AutoLoginFragment newInstance(Uri data) {
        final AutoLoginFragment fragment = new AutoLoginFragment();
        final Bundle args = new Bundle();
        // The Uri goes into the arguments Bundle, which the framework restores when the fragment
        // is recreated; onActivityCreated reads it back under the same key.
        args.putParcelable(DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            Uri data = getArguments().getParcelable(DATA);
            if (data != null) {
                String email = data.getQueryParameter(EMAIL);
                if (email == null) {
                    // Falls back to the upper-case name, so both "email" and "EMAIL" are accepted;
                    // a mixed-case name such as "Email" matches neither and is treated as missing.
                    email = data.getQueryParameter(EMAIL.toUpperCase());
                }
                String authCode = data.getQueryParameter(AUTH_CODE);
                if (authCode == null) {
                    authCode = data.getQueryParameter(AUTH_CODE.toUpperCase());
                }
                // Only null is rejected, so a parameter that is present but has an empty value
                // still goes on to authentication.
                if (email != null && authCode != null) {
                    CLog.i(TAG, "Auto login");
                    // No callback is passed here; the outcome arrives later through
                    // onAuthPinResponse.
                    mActivity.getModel().getAccountManager().authenticatePin(new AuthPinRequest(authCode).withEmail(email), null);
                } else {
                    showErrorMessage();
                    CLog.w(TAG, "Auto login: missing parameters");
                }
            } else {
                CLog.w(TAG, "Auto login: missing data");
                showErrorMessage();
            }
        } else {
            CLog.w(TAG, "Auto login: null arguments");
            showErrorMessage();
        }
    }

    private void showErrorMessage() {
        new ErrorDialogFragment().show(getFragmentManager(), ErrorDialogFragment.TAG);
    }

    public static class ErrorDialogFragment extends DialogFragment {

        public static final String TAG = "ErrorDialogFragment";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setMessage(R.string.auto_authorization_failed);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            return alertDialogBuilder.create();
        }

        /**
         * Every dismissal, by the OK button or otherwise, moves on to the welcome screen, except
         * the one a configuration change causes.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // getActivity is null once the dialog is detached, and the cast assumes the host
            // activity is a DwApp.
            if (getActivity() != null && !getActivity().isChangingConfigurations()) {
                ((DwApp) getActivity()).showFragment("WelcomeFragment");
            }
        }
    }

    @Subscribe
    public void onAuthPinResponse(AuthPinResponse response) {
        Helpers.logWarning("onAuthPinResponse ", response, TAG);
        // A successful response does nothing here; only a failure shows the error dialog.
        if (!response.isSuccess) {
            showErrorMessage();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().hide();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores the action bar that onResume hid, so screens shown after this one keep it.
        mActivity.getSupportActionBar().show();
    }

}
