/*
 * Shows a full-screen achievement badge with its title, message, summary and image, styled in
 * colour when the badge is achieved and in gray otherwise. newInstance fills the fields, replacing
 * null text and url with fixed fallbacks, and enables sharing only for achieved badges that allow
 * it. onAttach keeps the hosting TabActivity, which the share button later uses to share
 * marketing-material text together with a screenshot area of the dialog. onCreateDialog builds the
 * window, binds the views and picks the styling.
 */
package com.talvario.drivewell.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.app.TabActivity;
import com.talvario.sdk.Model;
import com.squareup.picasso.Picasso;

public class BadgeDialog extends DialogFragment {

    public Button closeButton;
    public Context mContext;
    public ImageView dialogBadgeImage;
    public LinearLayout bottomLayout;
    public String TAG = "BadgeDialog";
    public boolean mIsAchieved;
    public String mTitle;
    public String mMessage;
    public String mUrl;
    /**
     * Hosting activity captured in onAttach; the share click does nothing while it is null.
     */
    public TabActivity mShareActivity;
    public ImageView mShareButton;
    public boolean mShareEnabled;
    public Model mModel;
    /**
     * View passed to the share call as the screenshot region; it is assigned only when sharing is
     * enabled.
     */
    public View mScreenShotView;
    public String mSummary;
    public TextView dialogMessage;
    public TextView dialogTitle;
    public TextView dialogSummary;

    public BadgeDialog() {
    }

    /**
     * The context argument is not stored; only the model and the text and flag values are kept on
     * the new instance.
     */
    public static BadgeDialog newInstance(String title, String message, String url, String badgeDescription, boolean isAchieved,
                                          Context context, Model model, boolean isBadgeAchievementShare) {
        BadgeDialog badgeDialog = new BadgeDialog();
        badgeDialog.mTitle = title == null ? "No titile" : title;
        // Message is trimmed, while title and summary are stored as given.
        badgeDialog.mMessage = message == null ? "No message" : message.trim();
        // A null url is replaced by a fixed image address so that Picasso always receives a value.
        badgeDialog.mUrl = url == null ? "https://encrypted-tbn1.gstatic.com/images?q=tbn:ANd9GcQPMmWMkmz6gsijN-HgEnRGJYydxV-82vsPuC3J3sgW9QffV9H9" : url;
        badgeDialog.mSummary = badgeDescription == null ? "No summary" : badgeDescription;
        badgeDialog.mIsAchieved = isAchieved;
        // Example: isAchieved false makes sharing false even when isBadgeAchievementShare is true.
        badgeDialog.mShareEnabled = isBadgeAchievementShare && isAchieved;
        badgeDialog.mModel = model;
        return badgeDialog;
    }

    public String getTitle() {
        return this.mTitle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must be a TabActivity, otherwise this cast throws a
        // ClassCastException.
        mShareActivity = (TabActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog badgeDialog = new Dialog(getActivity());
        // Window features have to be requested before setContentView, so this call comes first.
        badgeDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        badgeDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        badgeDialog.setContentView(R.layout.fragment_dialog_badge);
        badgeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeButton = badgeDialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mShareButton = badgeDialog.findViewById(R.id.share_button);
        if (mShareEnabled) {
            mShareButton.setVisibility(View.VISIBLE);
            mScreenShotView = badgeDialog.findViewById(R.id.screenshot_area);
        } else {
            mShareButton.setVisibility(View.GONE);
        }
        // The listener is attached even when the button is hidden; a hidden button receives no
        // clicks.
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarketingMaterialsManager mgr = MarketingMaterialsManager.get(getActivity());
                if (mShareActivity != null) {
                    // Share text comes from the "SHARE_TEXT_BADGE" material used as a format
                    // string with the badge title filled in.
                    mShareActivity.share(mgr.resolve("SHARE_TITLE_BADGE").text, mgr.resolve("SHARE_URL").text,
                            String.format(mgr.resolve("SHARE_TEXT_BADGE").text, mTitle),
                            mScreenShotView);
                }
            }
        });
        dialogBadgeImage = badgeDialog.findViewById(R.id.dialog_badge_image);
        dialogTitle = badgeDialog.findViewById(R.id.title);
        dialogTitle.setText(this.mTitle);
        dialogMessage = badgeDialog.findViewById(R.id.message_dialog);
        dialogMessage.setText(this.mMessage);
        dialogSummary = badgeDialog.findViewById(R.id.summaryDialog);
        dialogSummary.setText(this.mSummary);
        View shareLayout = badgeDialog.findViewById(R.id.share_layout);
        bottomLayout = badgeDialog.findViewById(R.id.bottom_layout);
        // Achieved badges get the coloured backgrounds and the remote image from mUrl; others get
        // gray backgrounds and the packaged no-data image.
        if (this.mIsAchieved) {
            shareLayout.setBackgroundResource(R.drawable.badge_dialog_title);
            dialogTitle.setBackgroundResource(R.drawable.badge_dialog_title);
            bottomLayout.setBackgroundResource(R.drawable.badge_dialog_bottom);
            closeButton.setBackgroundResource(R.drawable.badge_dialog_close);
            Picasso picasso = Picasso.with(getActivity());
            picasso.setIndicatorsEnabled(false);
            picasso.load(mUrl).into(dialogBadgeImage, null);
        } else {
            shareLayout.setBackgroundResource(R.drawable.badge_dialog_title_gray);
            dialogTitle.setBackgroundResource(R.drawable.badge_dialog_title_gray);
            bottomLayout.setBackgroundResource(R.drawable.badge_dialog_bottom_gray);
            closeButton.setBackgroundResource(R.drawable.badge_dialog_close_gray);
            dialogBadgeImage.setImageResource(R.drawable.achievement_no_data);
        }
        return badgeDialog;
    }
}
