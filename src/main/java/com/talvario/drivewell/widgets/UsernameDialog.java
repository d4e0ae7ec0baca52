/*
 * A dialog fragment that lets the user change the leaderboard username on the shared profile.
 * onCreateDialog builds the alert, shows the current name in bold in the prompt and asks the
 * account manager to reload the profile. onStart then attaches the real submit handler, which
 * pushes the edited profile and keeps the dialog open until the push succeeds. The fragment takes
 * app from newInstance or, after re-creation, from its hosting activity. It is registered on the
 * event bus only between onResume and onPause.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.Profile;

public class UsernameDialog extends DialogFragment {
    public static final String TAG = "UsernameDialog";
    public static final String PREF_USERNAME_DIALOG_SHOWN = "PREF_USERNAME_DIALOG_SHOWN";
    public EditText mUsernameView;
    public TextView mUsernamePrompt;
    public DwApp app;

    public static UsernameDialog newInstance(DwApp app) {
        UsernameDialog usernameDialog = new UsernameDialog();
        usernameDialog.app = app;
        return usernameDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        View v = inflater.inflate(R.layout.dialog_username, null);
        mUsernamePrompt = (TextView) v.findViewById(R.id.username_prompt);
        mUsernameView = (EditText) v.findViewById(R.id.new_username_view);
        // A fragment re-created by the system does not pass through newInstance, so app is null
        // and the hosting activity is used instead.
        if (app == null) {
            app = (DwApp) getActivity();
        }
        if (app.mProfile != null) {
            String prompt = String.format(getString(R.string.leaderboard_username_dialog_prompt), app.mProfile.username);
            SpannableStringBuilder sb = new SpannableStringBuilder(prompt);
            // The bold span starts just after the first "is " in the formatted prompt. For "Your
            // name is bob", indexOf gives 10, so the start is 13 and the end is 13 + 3 = 16. If
            // the prompt has no "is ", indexOf returns -1 and the span starts at 2.
            int startIndex = prompt.indexOf("is ") + 3;
            int endIndex = startIndex + app.mProfile.username.length();
            final StyleSpan bss = new StyleSpan(Typeface.BOLD);
            sb.setSpan(bss, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mUsernamePrompt.setText(sb);
        }
        // Starts a profile reload each time the dialog is built, without waiting for it to finish.
        app.getModel().getAccountManager().loadProfile();

        builder.setView(v)
                // Add action buttons
                .setPositiveButton(R.string.submit, null)
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder.create();

    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause");
        // Unregistering here pairs with the register in onResume, so bus events reach the fragment
        // only while it is resumed.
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
        // DialogFragment shows its dialog in super.onStart, and AlertDialog buttons exist only
        // after it is shown, so this code must follow that call.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        positiveButton.setTextColor(ContextCompat.getColor(app, R.color.main_color));
        negativeButton.setTextColor(ContextCompat.getColor(app, R.color.main_color));

        // A listener set directly on the Button replaces AlertDialog's default handling, so the
        // dialog stays open until dismiss() is called after a successful push.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is only trimmed, so an empty entry is still sent to pushProfile.
                String username = mUsernameView.getText().toString().trim();
                // Without a loaded profile the tap does nothing.
                if (app.mProfile != null) {
                    // The shared profile gets the new name before the push and gets the old one back if the push fails.
                    final Profile profile = app.mProfile;
                    final String previousUsername = profile.username;
                    profile.username = username;
                    app.getModel().getAccountManager().pushProfile(profile, new NetworkCallback<Profile>() {
                        @Override
                        public void post(Profile result) {
                            // On any failure the previous name is restored, so the in-memory
                            // profile matches what the server still holds.
                            if (!result.isSuccess) {
                                profile.username = previousUsername;
                            }
                            if (result.isSuccess) {
                                Toast.makeText(app, R.string.leaderboard_username_dialog_success, Toast.LENGTH_SHORT).show();
                                UsernameDialog.this.dismiss();
                            } else if (result.httpCode == 400) {
                                mUsernameView.setError(app.getString(R.string.leaderboard_username_dialog_invalid));
                            } else {
                                mUsernameView.setError(app.getString(R.string.leaderboard_username_dialog_failure));

                            }
                        }
                    });
                }
            }
        });
    }
}
