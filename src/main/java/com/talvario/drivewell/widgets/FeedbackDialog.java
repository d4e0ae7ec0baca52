/*
 * Asks the user whether they want to give feedback, in a dialog that only its two buttons can
 * close. Yes logs the answer, opens the email contact screen tagged with the feedback-popup
 * source, and dismisses. No logs the answer and dismisses. The popup-shown analytics value is set
 * in onCreate, before onCreateDialog builds the dialog.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.ContactUsByEmailFragment;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.FeedbackSource;

public class FeedbackDialog extends BaseDialog {
    public static final String TAG = "FeedbackDialog";

    public static FeedbackDialog newInstance() {
        FeedbackDialog feedbackDialog = new FeedbackDialog();
        return feedbackDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so this value is set before the dialog is built.
        POPUP_DISPLAY = AppAnalyticsScreenDw.FEEDBACK_POPUP_SHOWN;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must be a DwApp, or this cast throws ClassCastException.
        mActivity = (DwApp) getActivity();
        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.invite_dialog);
        // Touching outside does not close it, so only the two buttons dismiss the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = getLayoutWidth(dialog, 0.8f);
        dialog.getWindow().setAttributes(layoutParams);

        // The left button has the positive id and the right one the negative id.
        Button leftButton = (Button) dialog.findViewById(R.id.positive);
        Button rightButton = (Button)dialog.findViewById(R.id.negative);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsLogger.logAnalytics(AppAnalyticsScreenDw.FEEDBACK_RESPONSE_YES, true);
                // Opens the email contact screen with the feedback-popup source, then dismisses
                // this dialog.
                mActivity.showFragment(
                        "ContactUsByEmailFragment",
                        ContactUsByEmailFragment.newInstance(FeedbackSource.FEEDBACK_POPUP));
                dismiss();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsLogger.logAnalytics(AppAnalyticsScreenDw.FEEDBACK_RESPONSE_NO, true);
                dismiss();
            }
        });
        return dialog;
    }

}
