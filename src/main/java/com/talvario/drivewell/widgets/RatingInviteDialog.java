/*
 * Invites the user to rate the app in a custom-layout dialog whose Rate now button opens a store
 * link and whose No thanks button only closes it; each choice is logged to analytics first. The
 * store link comes from a remote sub config when that holds one, and falls back to the app's
 * market listing otherwise.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.sdk.CLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingInviteDialog extends BaseDialog {
    public static final String TAG = "RatingInviteDialog";

    public static RatingInviteDialog newInstance() {
        return new RatingInviteDialog();
    }

    public String getPlayStoreUrl() {

        String defaultUrl = "market://details?id=" + mActivity.getPackageName();

        JSONObject config = new AppExperienceDialog().getSubConfig(mActivity);

        if (config == null) {
            return defaultUrl;
        }

        if (config.isNull(mActivity.getResources().getString(R.string.mobile_sub_config_play_store_url))) {
            return defaultUrl;
        } else {
            try {
                return config.getString(mActivity.getResources().getString(R.string.mobile_sub_config_play_store_url));
            } catch (JSONException e) {
                e.printStackTrace();
                CLog.e(TAG, "Unexpected error while reading the mobileui config value", e);
            }
        }

        return defaultUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the analytics event BaseDialog uses for this popup being shown.
        POPUP_DISPLAY = AppAnalyticsScreenDw.RATING_INVITE_POPUP_SHOWN;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mActivity = (DwApp) getActivity();
        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.rating_invite_dialog);
        // A touch outside does not close it, so the user is led to one of the two buttons.
        dialog.setCanceledOnTouchOutside(false);

        // getLayoutWidth is given 0.80f and its parameters are applied to the window; the
        // transparent background leaves only the layout's own drawing visible.
        WindowManager.LayoutParams layoutParams = getLayoutWidth(dialog, 0.80f);
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button rateNowBtn = (Button)dialog.findViewById(R.id.rate_now);
        Button noThanksBtn = (Button)dialog.findViewById(R.id.no_thanks);

        rateNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsLogger.logAnalytics(AppAnalyticsScreenDw.RATING_INVITE_RESPONSE_YES, true);

                String url = getPlayStoreUrl();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // The link is launched only if some activity can handle it; the dialog is
                // dismissed either way.
                if (i.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(i);
                }
                dismiss();
            }
        });

        noThanksBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsLogger.logAnalytics(AppAnalyticsScreenDw.RATING_INVITE_RESPONSE_NO, true);
                dismiss();
            }
        });

        return dialog;
    }
}
