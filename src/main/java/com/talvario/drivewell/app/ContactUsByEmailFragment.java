/*
 * Shows one of three screens, chosen in onCreate: a compose form opened from the feedback popup, a
 * plain compose form, or an HTML support page taken from the "SUPPORT_PAGE" marketing material. In
 * compose mode the listeners on the text field track whether the keyboard is assumed to be open.
 * That state swaps a single menu item between a done icon and a send icon. When the keyboard is
 * assumed open, the item only closes it; otherwise it posts the text to the email support
 * endpoint. A success opens a dialog that leaves the screen, and a failure shows a mapped error
 * dialog. Most callbacks repeat the same check for a non-empty support page and act only in
 * compose mode.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.widgets.DwWebView;
import com.talvario.drivewell.widgets.PreImeEditText;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.EmailSupportRequest;
import com.talvario.sdk.types.EmailSupportResponse;

import com.squareup.otto.Subscribe;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ContactUsByEmailFragment extends DwFragment {
    public static final String TAG = "ContactUsByEmailFragment";
    public static final String ARG_SOURCE = "source";
    /**
     * Assigned only in compose mode when sending is enabled; it stays null otherwise.
     */
    public PreImeEditText emailBodyTextView;
    public MenuItem sendDoneItem;
    /**
     * True while the keyboard is assumed open; it decides whether the menu item closes the
     * keyboard or sends.
     */
    public boolean editTextFocused = false;
    public boolean isSendingEnabled = true;
    public MarketingMaterial mSupportPage;

    public static ContactUsByEmailFragment newInstance(FeedbackSource source) {
        ContactUsByEmailFragment fragment = new ContactUsByEmailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SOURCE, source);
        fragment.setArguments(args);
        CLog.v(TAG, "ContactUsByEmailFragment newInstance");
        return fragment;
    }

    /**
     * Records the assumed keyboard state and sets the matching icon: done while typing, send
     * otherwise. The item can be null before onPrepareOptionsMenu has run.
     */
    private void isKeyboardVisible(boolean isVisible) {
        if (isVisible) {
            CLog.v(TAG, "Keyboard detected");
            editTextFocused = true;
            // change the done icon
            if (sendDoneItem != null)
                sendDoneItem.setIcon(R.drawable.ic_done_24dp);
        } else {
            CLog.v(TAG, "Keyboard hidden");
            editTextFocused = false;
            // change the send icon
            if (sendDoneItem != null)
                sendDoneItem.setIcon(R.drawable.ic_send_24dp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMarketing = MarketingMaterialsManager.get(mActivity);
        //We will show the support page if it is set
        MarketingMaterial supportPage = mMarketing.resolve("SUPPORT_PAGE");
        mTitleResId = R.string.menu_contact_us;
        //Check if we are opening the feedback fragment
        FeedbackSource source = (FeedbackSource) getArguments().get(ARG_SOURCE);
        // The feedback-popup layout takes precedence even when a support page exists.
        if (source == FeedbackSource.FEEDBACK_POPUP) {
            mLayoutResId = R.layout.fragment_contact_us_from_feedback_popup;
            mTitleResId = R.string.menu_send_feedback;
        } else if (supportPage == null || TextUtils.isEmpty(supportPage.html)) {
            //We will show the contact us by email page
            mLayoutResId = R.layout.fragment_contact_us_by_email;
        } else {
            mLayoutResId = R.layout.fragment_support_page;
        }
        // When this resource is false, onActivityCreated and onCreateOptionsMenu return early,
        // leaving no listeners and an empty menu.
        isSendingEnabled = getResources().getBoolean(R.bool.contactUsByEmailEnabled);
    }

    /*
        PreImeEditText lets us detect the keyboard being dismissed;
        the listeners below track keyboard visibility to switch the send/done menu icon
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Resolved again and kept in a field; from here on, every mode check uses this field.
        mSupportPage = MarketingMaterialsManager.get(getActivity()).resolve("SUPPORT_PAGE");

        //Hide the compose email page if we have a page to show
        if (mSupportPage == null || TextUtils.isEmpty(mSupportPage.html)) {
            if (!isSendingEnabled) return;
            emailBodyTextView = (PreImeEditText) mFragmentView.findViewById(R.id.contactUsEmailEditText);
            emailBodyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Any touch on the field is taken to mean the keyboard is opening; returning false
            // lets the field still handle the touch for focus and cursor placement.
            emailBodyTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // monitor touch events
                    ContactUsByEmailFragment.this.isKeyboardVisible(true);
                    return false;
                }
            });

            emailBodyTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // The IME done action is taken to mean the keyboard is closing; returning
                    // false still lets the system carry out its default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ContactUsByEmailFragment.this.isKeyboardVisible(false);
                    }
                    // Let the system handle all other action ids
                    return false;
                }
            });

            emailBodyTextView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    return false;
                }
            });

            // tapping the surrounding layout hides the keyboard and resets the icon
            ViewGroup rlView = (ViewGroup) mFragmentView.findViewById(R.id.contactUsEmailLayout);
            // Tapping the area around the field closes the keyboard and resets the icon to send.
            rlView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactUsByEmailFragment.this.hideSoftKeyboard();
                    ContactUsByEmailFragment.this.isKeyboardVisible(false);
                }
            });
        } else {
            DwWebView webView = (DwWebView) mFragmentView.findViewById(R.id.supportPageHeader);
            // The support HTML is loaded from the string with an empty base URL and UTF-8
            // encoding.
            webView.loadDataWithBaseURL("", mSupportPage.html, "text/html", "utf-8", null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(super.TAG, "onCreateOptionsMenu");
        // Every existing item is removed, so only the send item, if any, appears in the menu.
        menu.clear();
        //If we are in the compose email page
        if (mSupportPage == null || TextUtils.isEmpty(mSupportPage.html)) {
            //Check that feature is active
            if (!isSendingEnabled) return;
            //Show "Send" if the text field accepts input
            if (emailBodyTextView.getInputType() != InputType.TYPE_NULL)
                inflater.inflate(R.menu.menu_send_message, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        //If we are in the compose email page
        if (mSupportPage == null || TextUtils.isEmpty(mSupportPage.html)) {
            // get a reference to the send/done icon
            sendDoneItem = menu.findItem(R.id.menu_send_message);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_send_message:
                // While typing, the first tap only closes the keyboard and a second tap sends.
                if (editTextFocused) {
                    // hide the keyboard, change to send icon
                    hideSoftKeyboard();
                    isKeyboardVisible(false);
                } else {
                    // An empty field shows a toast instead; text made only of whitespace is still
                    // sent.
                    if (emailBodyTextView.getText().length() > 0) {
                        String body = emailBodyTextView.getText().toString();
                        //Append the feedback source if there is one
                        FeedbackSource source = (FeedbackSource) getArguments().get(ARG_SOURCE);
                        if (source != null) {
                            // Example: the body "Hi" becomes "Hi", a space, two newlines, then
                            // "source=" followed by the source's string form.
                            body += " \n\nsource=" + source;
                        }

                        // The reply address is the signed-in user's email from the account
                        // manager.
                        EmailSupportRequest req = new EmailSupportRequest(body, mModel.getAccountManager().getUserEmail());
                        PassThruRequester ptr = PassThruRequester.get(mActivity);
                        ptr.post("/mobile/v3/email_support", req, EmailSupportRequest.class, EmailSupportResponse.class, new Observer<EmailSupportResponse>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onNext(EmailSupportResponse resp) {
                                onEmailSupportResponse(resp);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Error codes are mapped to messages through the resource array,
                                // with the network error text as the fallback body.
                                ErrorCodeToErrorMessage.showErrorInDialog(mActivity, e, TAG, R.array.appserver_error_code_strings, R.string.ok,
                                        R.string.sorry, R.string.network_error_body);

                            }

                            @Override
                            public void onComplete() {
                            }
                        });

                    } else {
                        String emptyUrlToast = getString(R.string.contactUsByEmailNoMessageWarning);
                        Toast.makeText(mActivity, emptyUrlToast, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
        // Returns false in every case, including after handling the send item.
        return false;
    }

    @Subscribe
    public void onBackPressed(KeyEvent ev) {
        // catches some events like back
        this.isKeyboardVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        //If we are in the compose email page
        if (mSupportPage == null || TextUtils.isEmpty(mSupportPage.html)) {
            // Each resume starts with the send icon, because the keyboard is not open yet.
            this.isKeyboardVisible(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //If we are in the compose email page
        if (mSupportPage == null || TextUtils.isEmpty(mSupportPage.html)) {
            // dismiss the keyboard
            this.hideSoftKeyboard();
        }
    }

    public void onEmailSupportResponse(EmailSupportResponse resp) {
        CLog.v(TAG, "onEmailSupportResponse " + resp);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.supportEmailSuccessTitle)
                .setMessage(R.string.supportEmailSuccessBody)
                .setPositiveButton(R.string.OK,
                        (dialog, id) -> {
                            // Pressing OK pops the back stack, leaving this screen after a
                            // successful send.
                            mActivity.popBackStack(false);
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
