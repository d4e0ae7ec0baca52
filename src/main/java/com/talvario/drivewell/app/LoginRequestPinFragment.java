/*
 * Lets the user enter an email address or a phone number and ask the server for a login PIN, then
 * opens LoginAuthPinFragment. onCreate picks the email or SMS variant and its layout, and the
 * other methods branch on that variant. onActivityCreated wires an input watcher that enables the
 * continue button only while the text is valid, and a click handler that sends the request through
 * the account manager. The inner Subscriber gets the RequestPinResponse from the Otto bus only
 * between onResume and onPause. A success moves on to the PIN screen, and a failure fills the
 * error summary box.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.LoginIdentifier;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.util.SMSUtils;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.util.EmailUtils;

import app.helpers.Helpers;

import com.squareup.otto.Subscribe;

public class LoginRequestPinFragment extends DwFragment {

	public static final String TAG = "LoginRequestPinFragment";
	
	/**
	 * The same key holds either a prefilled identifier string or an integer variant code,
	 * depending on which newInstance overload was used.
	 */
	public static final String ARG_LOGIN_IDENTIFIER = "LoginIdentifier";
	public EditText mIdEditText;
	public StandardButtonHelper mButton;
	/**
	 * Holds the EMAIL default only until onCreate replaces it with the value from
	 * getLoginIdentifier.
	 */
	public LoginIdentifier mLoginIdentifier = LoginIdentifier.EMAIL;
	public Subscriber mSubscriber;

	public RelativeLayout mErrorLayout;

	public TextView mErrorMessage;
	public TextView mErrorHeader;

	public static LoginRequestPinFragment newInstance() {
		LoginRequestPinFragment fragment = new LoginRequestPinFragment();
		CLog.v(TAG, TAG + " newInstance");
		return fragment;
	}
	
	public static LoginRequestPinFragment newInstance(String identifier) {
		LoginRequestPinFragment fragment = new LoginRequestPinFragment();
		Bundle args = new Bundle();
        args.putString(ARG_LOGIN_IDENTIFIER, identifier);
        fragment.setArguments(args);
        
		CLog.v(TAG, TAG + " newInstance");
		return fragment;
	}

	public static LoginRequestPinFragment newInstance(int loginIdentifierInt) {
		LoginRequestPinFragment fragment = new LoginRequestPinFragment();
		Bundle args = new Bundle();
        args.putInt(ARG_LOGIN_IDENTIFIER, loginIdentifierInt);
        fragment.setArguments(args);
        
		CLog.v(TAG, TAG + " newInstance");
		return fragment;
	}
	
	/**
	 * Kept as a separate object so that only it is registered on the bus, in onResume, and removed
	 * again in onPause.
	 */
	class Subscriber {

		@Subscribe
		public void onRequestPinResponse(RequestPinResponse rsp) {
			Helpers.logVerbose("onRequestPinResponse ", rsp, TAG);
			// Clears the spinner before branching, so the button stops loading on both success and
			// failure.
			mButton.setLoading(false);
			if (rsp.isSuccess) {
				// Takes the identifier from the live text field rather than from the response, so
				// the next screen gets what is typed now.
				handleSuccessRequestPinResponse(getUserIdentifier());
			} else {
                CLog.v(TAG,"ErrorReq "+rsp);
				new ErrorCodeToErrorMessage<RequestPinResponse>(TAG).showError(mActivity, rsp, mErrorLayout, mErrorHeader, mErrorMessage,
						R.array.appserver_error_code_strings, R.string.network_error_body, R.array.appserver_error_title_strings);
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		CLog.v(TAG, "onActivityCreated");
		
		mIdEditText = getIdEditText();
		// Starts disabled, and only the text watchers or a valid prefilled identifier enable it.
		mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout,R.id.standardButtonText,R.id.standardButtonLoading);
		mButton.setEnabled(false);

		// for different variants
		if (mLoginIdentifier == LoginIdentifier.SMS) {
			setupEditTextFormattedSMS();
		} else {
			setupEditTextDefault();
		}

		mIdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// The keyboard's Next or Done key acts like the button, but it is consumed even
				// while the button is disabled, so an invalid entry neither submits nor passes the
				// action on.
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
					// when enabled, perform the normal click action
					if (mButton.isEnabled()){
						mButton.performClick();
					}
					return true;
				}
				return false;
			}
		});


		// set up the error summary box
		mErrorLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
		// The inflated box is added to the layout and its two text views are kept, so that
		// ErrorCodeToErrorMessage can fill them later.
		View errorSummaryBox = getActivity().getLayoutInflater().inflate(R.layout.error_summary_box, null);
		mErrorLayout.addView(errorSummaryBox);
		// Tapping the error box dismisses it, and it stays hidden until a failed response shows
		// it.
		mErrorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mErrorLayout.setVisibility(View.GONE);
			}
		});
		mErrorLayout.setVisibility(View.GONE);

		mErrorMessage = (TextView) errorSummaryBox.findViewById(R.id.errorSummaryTextView);
		mErrorHeader = (TextView) errorSummaryBox.findViewById(R.id.summaryHeaderText);

		//set on click
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

					String id = getUserIdentifier();

					switch (mLoginIdentifier) {
						case EMAIL:
							//EMAIL is already valid here
							mActivity.getModel().getAccountManager().requestPin(RequestPinRequest.withEmail(id), null);
							break;
						case SMS:
							// The number is normalized with SMSUtils before sending, and
							// handleSuccessRequestPinResponse repeats the same formatting so both
							// screens use the same form.
							id = formatPhoneNumber(id);
							mActivity.getModel().getAccountManager().requestPin(RequestPinRequest.withMobile(id), null);
							break;
						default:
							break;
					}

					// Shows loading until onRequestPinResponse turns it off.
					mButton.setLoading(true);
					hideSoftKeyboard();
					((ScrollView) mFragmentView.findViewById(R.id.loginRequestPinScroll)).smoothScrollTo(0, 0);
					return;
			}
		});
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before the layout switch below, because mLoginIdentifier decides which layout
		// is inflated.
		mLoginIdentifier = getLoginIdentifier();
		//get layout
		switch (mLoginIdentifier) {
			case EMAIL:
				mLayoutResId = R.layout.fragment_login_request_pin;
				break;
			case SMS:
				mLayoutResId = R.layout.fragment_login_request_pin_mobile;
				break;
			// Any other variant leaves mLayoutResId as the base class set it.
			default:
				break;
		}
		mTitleResId = R.string.menu_request_pin;
		mShowMenuManualRecord = false;

		mSubscriber = new Subscriber();

	}

	@Override
	public void onPause() {
		super.onPause();
		hideSoftKeyboard();

		// Pairs with the register call in onResume, so a response that arrives while paused does
		// not reach the Subscriber.
		BusProvider.bus.unregister(mSubscriber);
	}

	@Override
	public void onResume() {
		super.onResume();
		hideSoftKeyboard();

		BusProvider.bus.register(mSubscriber);
	}
	
	/**
	 * Checks the current field text against the active variant, and each text watcher calls it on
	 * every edit.
	 */
	public boolean shouldEnableContinueButton() {
		String id = getUserIdentifier();
		return isValidLoginIdentifier(id);
	}


	// Functional methods for variants

	public LoginIdentifier getLoginIdentifier()
	{
		// A build-time resource fixes the variant, and the value -1 leaves it to the integer
		// stored in the arguments.
		int typeInt = getResources().getInteger(R.integer.loginIdentifierType);

		if (typeInt == -1 && getArguments() != null) {
			typeInt = getArguments().getInt(ARG_LOGIN_IDENTIFIER);
		}

		return LoginIdentifier.identifierFrom(typeInt);

	}

	public String getUserIdentifier() { return mIdEditText.getText().toString(); }

    public void handleSuccessRequestPinResponse(String identifier) {

		if (mLoginIdentifier == LoginIdentifier.SMS) {
			identifier = formatPhoneNumber(identifier);
		}

		// Passes the formatted number for SMS, so the PIN screen receives the number in the same
		// form it was requested with.
		LoginAuthPinFragment authPinFragment = LoginAuthPinFragment.newInstance(identifier);
		// The PIN screen reads the type from its arguments when the build leaves it open (-1).
		authPinFragment.getArguments().putInt(LoginAuthPinFragment.ARG_LOGIN_TYPE, mLoginIdentifier.getValue());
		mActivity.showFragment("LoginAuthPinFragment", authPinFragment);
	}

    public boolean isValidLoginIdentifier(String input) {

		switch (mLoginIdentifier) {

			case EMAIL:
				return EmailUtils.isValidEmail(input);

			case SMS:
				return isValidPhoneNumber(input);

			// Any variant other than EMAIL or SMS never validates, so its button stays disabled.
			default:
				return false;
		}
	}

    public String formatPhoneNumber(String inputNumber) {
        return SMSUtils.formatInputToUSCanadianNumber(inputNumber);

    }

    public boolean isValidPhoneNumber(String inputNumber) {
        return SMSUtils.isValidUSCanadianNumber(inputNumber);
    }

    public EditText getIdEditText() {
		// The same view id is used in both the email and the mobile layout, so both layouts must
		// contain it.
		return (EditText) mFragmentView.findViewById(R.id.loginEmailEditText);
	}

	private void setupEditTextDefault() {
		// A prefilled identifier is validated right away, so a valid address enables the button
		// without any typing.
		if (getArguments() != null && getArguments().containsKey(ARG_LOGIN_IDENTIFIER)) {
			mIdEditText.setText(getArguments().getString(ARG_LOGIN_IDENTIFIER));
			// enable the continue button if the prefilled identifier is valid
			boolean enable = shouldEnableContinueButton();
			mButton.setEnabled(enable);
		}

		mIdEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Hides any earlier error as soon as the user edits the field, then rechecks
				// whether the text is valid.
				mErrorLayout.setVisibility(View.GONE);
				boolean enable = shouldEnableContinueButton();
				mButton.setEnabled(enable);
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	
	//---- setup things for formatted SMS
	private void setupEditTextFormattedSMS() {
		// Unlike the default setup, edits in this variant do not hide the error box.
		if (getArguments() != null && getArguments().containsKey(ARG_LOGIN_IDENTIFIER)) {
			mIdEditText.setText(getArguments().getString(ARG_LOGIN_IDENTIFIER));
			mButton.setEnabled(shouldEnableContinueButton());
		}

		mIdEditText.addTextChangedListener(getTextWatcher());
	}
	
	public TextWatcher getTextWatcher() {

		return new PhoneNumberFormattingTextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Rechecks validity before calling super, which lets the formatting watcher track
				// the edit. When the formatter rewrites the text in afterTextChanged, this
				// callback runs again, so the final button state reflects the formatted number.
				boolean enable = shouldEnableContinueButton();
				mButton.setEnabled(enable);
				super.onTextChanged(s, start, before, count);
			}};
	}

}
