/*
 * Asks for an email address and saves it on the user's profile, keeping the dialog open until the
 * save succeeds. The newInstance factories store the activity and optional prompt and button
 * texts, and onCreateDialog builds an AlertDialog from them. onStart then replaces the submit
 * handler so invalid input or a failed push leaves the dialog open. On success it shows a toast
 * and dismisses. The fragment is registered on the event bus only between onResume and onPause.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.EmailUtils;

public class EmailDialog extends DialogFragment {

    public static final String TAG = "EmailDialog";
    public static final String PREF_USERNAME_DIALOG_SHOWN = "PREF_USERNAME_DIALOG_SHOWN";

    /**
     * Set only by the factories. When it is null, onCreateDialog falls back to the host activity,
     * which must then be an AppModelActivity.
     */
    public AppModelActivity app;

    public EditText mEmailView;
    public TextView mEmailPrompt;

    /**
     * Any of these left null falls back to the default prompt or to the submit and skip labels.
     */
    public String mPositiveButtonText;
    public String mNegativeButtonText;
    public String mEmailPromptText;

    static public EmailDialog newInstance(AppModelActivity app) {
        EmailDialog d = new EmailDialog();
        d.app = app;
        return d;
    }

    static public EmailDialog newInstance(AppModelActivity app,
                                            String promptText,
                                            String positiveText,
                                            String negativeText) {
        EmailDialog d = new EmailDialog();
        d.app = app;
        d.mEmailPromptText = promptText;
        d.mPositiveButtonText = positiveText;
        d.mNegativeButtonText = negativeText;
        return d;
    }

    @Override
     public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_email, null);
        // Covers instances not built through newInstance, such as a fragment the framework
        // recreated with its no-argument constructor.
        if (app == null) {
            app = (AppModelActivity) getActivity();
        }
        mEmailPrompt = (TextView) v.findViewById(R.id.email_prompt);
        mEmailView = (EditText) v.findViewById(R.id.new_email_view);

        if (mEmailPromptText != null) {
            mEmailPrompt.setText(mEmailPromptText);
        }

        // Asks for the profile to be loaded so that app.mProfile is available when the user
        // submits.
        app.getModel().getAccountManager().loadProfile();

        builder.setView(v);

        if (mPositiveButtonText != null) {
            // The submit button gets no listener here; onStart adds one that does not close the
            // dialog automatically.
            builder.setPositiveButton(mPositiveButtonText, null);
        } else {
            builder.setPositiveButton(R.string.submit, null);
        }

        DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The negative button only cancels the dialog; nothing is saved.
                dialog.cancel();
            }
        };

        if (mNegativeButtonText != null) {
            builder.setNegativeButton(mNegativeButtonText, onCancelListener);
        } else {
            builder.setNegativeButton(R.string.skip, onCancelListener);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause");
        // Unregisters to match the register call in onResume, so the fragment is on the bus only
        // while resumed.
        BusProvider.bus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.v(TAG, "onResume");
        BusProvider.bus.register(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The buttons exist only once the dialog is shown, which happens in super.onStart(), so
        // they are read after that call.
        AlertDialog d = (AlertDialog) getDialog();
        Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
        Button n = d.getButton(AlertDialog.BUTTON_NEGATIVE);

        b.setTextColor(ContextCompat.getColor(app, R.color.main_color));
        n.setTextColor(ContextCompat.getColor(app, R.color.main_color));

        // Override the default behavior for AlertDialogs to prevent auto-dismissal.  This way the
        // dialog will stay around if the entry is invalid.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed before validation, so surrounding spaces are dropped.
                String email = mEmailView.getText().toString().trim();

                if (!EmailUtils.isValidEmail(email)) {
                    mEmailView.setError(app.getString(R.string.dash_email_dialog_invalid));
                } else if (app.mProfile != null) {
                    final String oldEmail = app.mProfile.email;
                    // The shared profile is changed in place before the push, and the old address
                    // is restored if the push fails.
                    app.mProfile.email = email;
                    app.getModel().getAccountManager().pushProfile(app.mProfile, new NetworkCallback<Profile>(){
                        public void post(Profile profile) {
                            // Only a successful push closes the dialog. On failure it stays open,
                            // and an HTTP 400 shows the invalid-address message while any other
                            // failure shows the general failure message.
                            if (profile.isSuccess) {
                                Toast.makeText(app, R.string.dash_email_dialog_success, Toast.LENGTH_SHORT).show();
                                dismiss();
                            } else {
                                if (app.mProfile != null) {
                                    app.mProfile.email = oldEmail;
                                }
                                if (profile.httpCode == 400) {
                                    mEmailView.setError(app.getString(R.string.dash_email_dialog_invalid));
                                } else {
                                    mEmailView.setError(app.getString(R.string.dash_email_dialog_failure));
                                }
                            }
                        }
                    });
                }
            }
        });
    }

}
