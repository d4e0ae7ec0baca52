/*
 * Runs a two-step app rating prompt as a DialogFragment: the first dialog asks whether the user
 * enjoys the app; yes opens a second dialog offering to rate it in the store, and no opens the
 * email contact screen with RATING as the feedback source. Choosing to rate records the current
 * time under two preference keys before launching the store listing. Both dialogs are built on the
 * DwApp activity held in app and tint their buttons with the main color.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.ContactUsByEmailFragment;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.types.FeedbackSource;

import java.util.Calendar;

public class RatingDialog extends DialogFragment {
    public static final String TAG = "RatingDialog";
    public DwApp app;

    /**
     * app is set on the instance directly, not through arguments, so it is lost when the fragment
     * is recreated; onCreateDialog then falls back to the host activity.
     */
    public static RatingDialog newInstance(DwApp app) {

        RatingDialog ratingDialog = new RatingDialog();
        ratingDialog.app = app;

        return ratingDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (app == null) {
            // Requires the host activity to be a DwApp; the cast throws otherwise.
            app = (DwApp) getActivity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(app);
        builder.setMessage(R.string.rate_enjoy_dialog);

        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRateDialog();
                    }
                });

        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.RATING));
                    }
                });

        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // DialogFragment.onStart shows the dialog, and AlertDialog creates its buttons only once
        // shown, so the tinting must come after super.onStart.
        AlertDialog dialog = (AlertDialog)getDialog();
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        Button cancelButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        positiveButton.setTextColor(ContextCompat.getColor(app, R.color.main_color));
        cancelButton.setTextColor(ContextCompat.getColor(app, R.color.main_color));
    }

    /**
     * The second dialog is a plain AlertDialog not owned by this fragment, so it is not restored
     * after a configuration change; its buttons are tinted after show() for the same reason as in
     * onStart.
     */
    public void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(app);
        builder.setMessage(R.string.rate_dialog);

        builder.setPositiveButton(R.string.rate,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // save date for rating badge
                        SharedPreferences.Editor editor = app.getSharedPreferences().edit();
                        // Both timestamps are written and applied before the store is launched, so
                        // they are recorded even when no app can open the market link.
                        editor.putLong("PREF_IN_APP_RATING_SHOWN_FROM_BADGE_DATE", Calendar.getInstance().getTimeInMillis());
                        // save in app rating date for promo
                        editor.putLong("PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE", Calendar.getInstance().getTimeInMillis());
                        editor.apply();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + app.getPackageName()));
                        try {
                            app.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // no app on the device can open the store listing
                        }
                    }
                });

        builder.setNegativeButton(R.string.remind_me_later,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Remind me later only closes the dialog; no preference is written.
                        dialog.cancel();
                    }
                });

        AlertDialog rateDialog = builder.create();
        rateDialog.show();
        rateDialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(app, R.color.main_color));
        rateDialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(app, R.color.main_color));
    }

}
