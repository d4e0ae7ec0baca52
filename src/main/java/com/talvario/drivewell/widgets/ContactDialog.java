/*
 * Shows a full-screen dialog that either collects an email address to invite a friend or offers a
 * Facebook login, chosen by the DialogType given to newInstance. newInstance stores the title,
 * message and host fragment, and onCreateDialog builds the views and takes the host activity,
 * which hideKeyboard, onResume and the bus handler all use, so those can only run after the dialog
 * is created. Each edit of the address rechecks it and recolours the send button. A valid send
 * pushes an invite through the activity's friend manager and disables the button. onContactInvited
 * handles the invite outcome, and it receives bus events only between onResume and onPause.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendResponse;
import com.talvario.sdk.util.EmailUtils;

import com.squareup.otto.Subscribe;

import java.util.Locale;

public class ContactDialog extends DialogFragment implements TextWatcher {

    public enum DialogType {
        FacebookDialog,
        EmailDialog
    }

    public String TAG = "ContactDialog";
    public EditText mEmailText;
    public Button mSendButton;
    public String mTitle;
    public String mMessage;
    public String mEmailPreFill;
    /**
     * Static, so every ContactDialog shares it: the type passed to the latest newInstance call
     * decides the layout of any instance that is created or resumed after that call.
     */
    public static DialogType mType;
    /**
     * Guards register and unregister so that this object is on the bus at most once, and is only
     * unregistered when it was registered.
     */
    public boolean mIsBusRegistered = false;
    public View mErrorView;
    public DwApp mActivity;
    public DwFragment mFragment;

    public android.widget.ImageView dialogBadgeImage;
    public android.widget.TextView dialogTitle, dialogMessage, dialogSummary;
    public android.widget.Button closeButton;

    /**
     * A null title falls back to a fixed placeholder, and the message is trimmed, so "  Hi  "
     * becomes "Hi". The type goes into the static mType, not into the new instance.
     */
    public static ContactDialog newInstance(DwFragment fragment, String title, String message, DialogType type, Context context) {

        ContactDialog checkinDialog = new ContactDialog();

        checkinDialog.mFragment = fragment;
        checkinDialog.mTitle = (title==null) ? "No titile" : title;
        checkinDialog.mMessage = (message!=null)? message.trim(): "No message";

        mType = type;
        return checkinDialog;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Hide/Dismiss soft keyboard
     */
    public void hideKeyboard() {
        // mEmailText is set only in onCreateDialog. Before that, the host fragment's own
        // hideSoftKeyboard is used, and the first branch needs mActivity, which is also set there.
        if (mEmailText != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
        } else {
            // use custom method
            mFragment.hideSoftKeyboard();
        }
    }

    @Subscribe
    public void onContactInvited(InviteFriendResponse resp) {
        // Only the first invitee's name is shown, so the response must hold at least one invitee.
        InviteFriendRequest.Invitee invitee = resp.invitees.get(0);

        // On success, the dialog confirms, hides the keyboard and closes. On failure, it shows an
        // error and restores the send button that the send click disabled and relabelled, so the
        // user can try again.
        if (resp.success) {
            mActivity.showDialog(getString(R.string.contactsInvitedSuccessTitle),
                    String.format(Locale.getDefault(), getString(R.string.contactsInvitedSuccessBody), invitee.name), false, false);
            hideKeyboard();
            this.dismiss();
        } else {
            mActivity.showDialog(getString(R.string.contactsInvitedErrorTitle),
                    String.format(Locale.getDefault(), getString(R.string.contactsInvitedErrorBody), invitee.name), false, false);
            mSendButton.setEnabled(true);
            mSendButton.setText(getString(R.string.contactUsByEmailSend));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host activity must be a DwApp, or this cast throws ClassCastException. The reference
        // is kept for hideKeyboard, the bus handler, onResume and the send and Facebook buttons.
        mActivity = (DwApp) getActivity();

        Dialog mDialog = new Dialog(getActivity());

        // requestFeature must be called before setContentView, so the window is set up before the
        // layout is attached.
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mDialog.setContentView(R.layout.fragment_dialog_contact);
        // A transparent window background lets the layout's own drawables give the dialog its
        // shape, in place of the default window frame.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeButton = (Button) mDialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                ContactDialog.this.dismiss();
            }
        });

        dialogBadgeImage = (ImageView)mDialog.findViewById(R.id.dialog_badge_image);

        dialogTitle = (TextView)mDialog.findViewById(R.id.title);
        dialogTitle.setText(mTitle);

        dialogMessage = (TextView) mDialog.findViewById(R.id.message_dialog);
        dialogMessage.setText(mMessage);

        dialogSummary = (TextView) mDialog.findViewById(R.id.summaryDialog);

        mErrorView = mDialog.findViewById(R.id.errorLayout);
        mEmailText = (EditText) mDialog.findViewById(R.id.customEmailEditText);
        // This dialog is its own TextWatcher, so every edit runs onTextChanged, which hides the
        // error view and recolours the send button.
        mEmailText.addTextChangedListener(this);
        mEmailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled here, and it goes through the same validation as
                // a tap on the button. Returning false for other actions leaves them to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                // just call onClick on the send button
                    mSendButton.performClick();
                    return true;
                }
                return false;
            }
        });

        mSendButton = (Button) mDialog.findViewById(R.id.send_email_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmailText.getText().toString();

                CLog.v(TAG, "Attempting to send email to: " + email);
                // Only this click path shows the error view for an invalid address. The next edit
                // hides it again in onTextChanged.
                if (EmailUtils.isValidEmail(email)) {
                    mSendButton.setText(getString(R.string.inviteSending));
                    // The same address is passed as both arguments of getInviteeByEmail.
                    InviteFriendRequest inviteRequest = new
                            InviteFriendRequest(InviteFriendRequest.getInviteeByEmail(email, email));
                    mActivity.getModel().getFriendManager().pushInvite(
                            inviteRequest, null);

                    //Close soft keyboard
                    hideKeyboard();
                    // Disabling the button stops repeat sends while the invite is pending. Only
                    // the failure branch of onContactInvited enables it again.
                    mSendButton.setEnabled(false);
                    getView();
                } else {
                    // shows an error message that it is an invalid email
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }
        });

        dialogTitle.setBackgroundResource(R.drawable.badge_dialog_title);

        closeButton.setBackgroundResource(R.drawable.badge_dialog_close);

        Button fbConnect = (Button) mDialog.findViewById(R.id.facebookConnect);
        fbConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.loginWithFacebook();
            }
        });

        View fbLayout = mDialog.findViewById(R.id.facebookLayout);
        View emailLayout = mDialog.findViewById(R.id.emailLayout);

        // Any type other than EmailDialog, including FacebookDialog, shows the Facebook layout and
        // the Facebook icon.
        if (mType == DialogType.EmailDialog) {
            dialogBadgeImage.setImageResource(R.drawable.mail_icon);
            emailLayout.setVisibility(View.VISIBLE);
            fbLayout.setVisibility(View.GONE);
        } else {
            dialogBadgeImage.setImageResource(R.drawable.friend_invite_facebook_icon);
            emailLayout.setVisibility(View.GONE);
            fbLayout.setVisibility(View.VISIBLE);
        }

        // preFillText must run before the dialog is created for the address to appear. setText
        // also fires onTextChanged, so the button colour matches the prefilled address, and the
        // cursor is placed after its last character.
        if (mEmailPreFill != null) {
            mEmailText.setText(mEmailPreFill);
            mEmailText.setSelection(mEmailPreFill.length());
        }

        return mDialog;

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIsBusRegistered) {
            BusProvider.bus.unregister(this);
            mIsBusRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!mIsBusRegistered) {
            BusProvider.bus.register(this);
            mIsBusRegistered = true;
        }

        // A Facebook dialog that resumes while a Facebook login is active replaces itself with the
        // leaderboard. An email dialog stays open either way.
        if (mActivity.facebookIsLoggedIn()) {
            if (mType == DialogType.FacebookDialog) {
                mActivity.showFragment("LeaderboardFragment");
                dismiss();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        mErrorView.setVisibility(View.GONE);

        String email = mEmailText.getText().toString();
        if (EmailUtils.isValidEmail(email)) {
            // Only the colour changes here, and the button stays clickable either way. A click
            // runs the validation again before anything is sent.
            mSendButton.setBackgroundColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.main_color));
        } else {
            mSendButton.setBackgroundColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.light_gray_1));
        }
    }

    public void preFillText(String email) {
        mEmailPreFill = email.replace(" ", "");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
