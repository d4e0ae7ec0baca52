/*
 * Collects a PIN and submits it for authentication through the account manager. The login hint
 * from the arguments is sent as a mobile number or an email address, depending on the login
 * identifier type. The submit button is enabled only when the field holds exactly four characters;
 * tapping it or pressing next/done sends the request and shows a loading state. The answer arrives
 * over the event bus through an inner Subscriber that is registered only between onResume and
 * onPause.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.LoginIdentifier;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;

import com.squareup.otto.Subscribe;

public class LoginAuthPinFragment extends DwFragment {
	
	public static final String TAG = "LoginAuthPinFragment";
	public static final String ARG_LOGIN_TYPE = "LoginType";
	public static final String ARG_LOGIN_IDENTIFIER = "LoginIdentifier";
	
	public EditText mPinEditText;
	public StandardButtonHelper mButton;

	public Subscriber mSubscriber;

	public RelativeLayout mErrorLayout;
	public TextView mErrorMessage;
	public LoginIdentifier mLoginIdentifier;
	public TextView mErrorHeader;

	/**
	 * Example: if the resource holds 2, that value is used. If it holds -1 and arguments exist,
	 * the ARG_LOGIN_TYPE integer is used instead, and Bundle.getInt yields 0 when that key is
	 * absent.
	 */
	public LoginIdentifier getLoginIdentifier() {
		
		// default to the configured resource value
		int loginIdentifierType = getResources().getInteger(R.integer.loginIdentifierType);
		
		// override with the passed in Extra.
		if (loginIdentifierType == -1 && getArguments() != null){
			loginIdentifierType = getArguments().getInt(ARG_LOGIN_TYPE);
		}
		
		return LoginIdentifier.identifierFrom(loginIdentifierType);
	}

	public LoginAuthPinFragment() {}

	/**
	 * The hint is the mobile number or email address that accompanies the PIN in the request.
	 */
	public static LoginAuthPinFragment newInstance(String hint) {
		LoginAuthPinFragment loginAuthPinFragment = new LoginAuthPinFragment();
		Bundle args = new Bundle();
		args.putString(ARG_LOGIN_IDENTIFIER, hint);
		loginAuthPinFragment.setArguments(args);

		CLog.v(TAG, "LoginAuthPinFragment newInstance");

		return loginAuthPinFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		CLog.v(TAG, "onActivityCreated");
		mErrorLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
		// The error box is inflated into the summary layout, starts hidden, and is hidden again by
		// a tap or by any edit of the PIN.
		final View errorInflatedView = getActivity().getLayoutInflater().inflate(R.layout.error_summary_box, null);
		mErrorLayout.addView(errorInflatedView);
		mErrorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mErrorLayout.setVisibility(View.GONE);
			}
		});

		mErrorLayout.setVisibility(View.GONE);
		mErrorMessage = (TextView) errorInflatedView.findViewById(R.id.errorSummaryTextView);
		mErrorHeader = (TextView) errorInflatedView.findViewById(R.id.summaryHeaderText);

		mPinEditText = (EditText) mFragmentView.findViewById(R.id.loginPinEditText);
		mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout, R.id.standardButtonText,
				R.id.standardButtonLoading);
		// Starts disabled because the field starts empty.
		mButton.setEnabled(false);
		mPinEditText.addTextChangedListener(new TextWatcher() {

			/** {@inheritDoc} */
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// hide errors
		        mErrorLayout.setVisibility(View.GONE);
		        
				// enable only once four digits are entered
				if (s.length() == 4) {
					mButton.setEnabled(true);
				} else {
					mButton.setEnabled(false);
				}
			}

			/** {@inheritDoc} */
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			/** {@inheritDoc} */
			public void afterTextChanged(Editable s) {
			}
		});

		mButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(final View v) {

                String pin = mPinEditText.getText().toString();
                String loginHint = getArguments().getString(LoginAuthPinFragment.ARG_LOGIN_IDENTIFIER);
                
                // Only SMS and EMAIL send a request. The loading state is set after the switch in
                // every case, and only onAuthPinResponse clears it.
                switch(mLoginIdentifier) {
                case SMS:
                	mActivity.getModel().getAccountManager().authenticatePin(new AuthPinRequest(pin).withMobile(loginHint), null);
                	break;
                	
                case EMAIL:
                	mActivity.getModel().getAccountManager().authenticatePin(new AuthPinRequest(pin).withEmail(loginHint), null);
                	break;
                }

                mButton.setLoading(true);
            }
        });

		// Next and done submit only when the button is enabled, yet both return true, so the
		// action counts as handled either way.
		mPinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
					if (mButton.isEnabled()){
						mButton.performClick();
                    }

					return true;
					
				} else {
					return false;
				}
			}
		});
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutResId = R.layout.fragment_login_auth_pin;
		mTitleResId = R.string.menu_auth_pin;
		mShowMenuManualRecord = false;
		// The identifier type is resolved once here and reused for every submission.
		mLoginIdentifier = getLoginIdentifier();
		// The Subscriber is created once and registered with the bus only while resumed, so
		// responses arriving during a pause are not delivered to it.
		mSubscriber = new Subscriber();
	}

	@Override
	public void onPause() {
		super.onPause();
		hideSoftKeyboard();
		BusProvider.bus.unregister(mSubscriber);
	}

	@Override
	public void onResume() {
		super.onResume();
		hideSoftKeyboard();
		BusProvider.bus.register(mSubscriber);
	}

	class Subscriber {
		@Subscribe
		public void onAuthPinResponse(AuthPinResponse response) {
			Helpers.logVerbose("onAuthPinResponse ", response, TAG);
			// The loading state ends on any response, whether it succeeded or failed.
			mButton.setLoading(false);
			if (response.isSuccess) {
				handleSuccessPinCode();
			} else {
				// On failure the response is handed to the error helper together with the summary
				// box views, the app-server code and title string arrays, and the network error
				// body string.
				new ErrorCodeToErrorMessage<AuthPinResponse>(TAG).showError(mActivity, response, mErrorLayout,
						mErrorHeader, mErrorMessage, R.array.appserver_error_code_strings, R.string.network_error_body, R.array.appserver_error_title_strings);
			}
		}
	}

	public void handleSuccessPinCode() {
	}
}
