/*
 * Shows a rating popup with three face buttons (happy, neutral, unhappy) and sends the user on to
 * a follow-up dialog depending on which face is tapped. onCreateDialog stores the hosting activity
 * in mActivity, reads a sub-config flag to decide which side the happy face goes on, and asks
 * getImageUrl for three marketing-material image links. If all three links resolve, the faces are
 * loaded from those links through Picasso; otherwise bundled drawables are used. Every button logs
 * an analytics event before dismissing, and mActivity must be set before getImageUrl runs because
 * the lookup depends on it.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.CLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppExperienceDialog extends BaseDialog {

    public static final String TAG = "AppExperienceDialog";
    public static final String HAPPY_RATING_IMAGE_LINK = "HAPPY_RATING_IMAGE_LINK";
    public static final String NEUTRAL_RATING_IMAGE_LINK = "NEUTRAL_RATING_IMAGE_LINK";
    public static final String UNHAPPY_RATING_IMAGE_LINK = "UNHAPPY_RATING_IMAGE_LINK";

    public AppExperienceDialog() {
    }

    public static AppExperienceDialog newInstance() {
        return new AppExperienceDialog();
    }

    /**
     * Looks imageId up in the marketing materials for the current activity and returns its url, or
     * null when nothing resolves; relies on mActivity already being assigned in onCreateDialog.
     */
    public String getImageUrl(String imageId) {
        String url = null;
        MarketingMaterialsManager mgr = MarketingMaterialsManager.get(mActivity);
        MarketingMaterial materialImageId = mgr.resolve(imageId);
        if (materialImageId != null) {
            url = materialImageId.url;
        }
        return url;
    }

    /**
     * Parses the app-ratings-feedback config value as JSON; returns null both when the value is
     * empty (the default passed here) and when parsing fails, the failure being logged with the
     * raw text.
     */
    public JSONObject getSubConfig(DwApp activity) {
        JSONObject subConfig = null;
        String mainConfig = ConfigUtils.getConfigValue(activity.getResources().getString(R.string.mobile_config_key_app_ratings_feedback), "");
        if (!mainConfig.isEmpty()) {
            try {
                subConfig = new JSONObject(mainConfig);
            } catch (JSONException e) {
                CLog.e(TAG, String.format("Unexpected error while reading the config: %s", mainConfig), e);
            }
        }
        return subConfig;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate so that this dialog's own analytics constant is the one
        // recorded as the popup-shown event.
        POPUP_DISPLAY = AppAnalyticsScreenDw.RATING_POPUP_SHOWN;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assigned here, before any image lookup, because getImageUrl and the click handlers all
        // read mActivity.
        mActivity = (DwApp) getActivity();
        Dialog builder = new Dialog(mActivity);
        builder.setContentView(R.layout.fragment_rating_with_emojis);
        // Touches outside the popup are ignored, so the cancel button or a rating tap are the ways
        // to close it.
        builder.setCanceledOnTouchOutside(false);
        // The base-class helper is given a 0.80 fraction to build the window layout parameters
        // applied on the next line.
        WindowManager.LayoutParams wp = getLayoutWidth(builder, 0.80f);
        builder.getWindow().setAttributes(wp);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Falls back to the bundled happy_face_left boolean when the sub-config gives no answer.
        boolean leftHappyFace = ConfigUtils.isSubConfigEnabled(getString(R.string.mobile_config_key_app_ratings_feedback),
                getString(R.string.mobile_sub_config_app_happy_face_left), getResources().getBoolean(R.bool.happy_face_left));
        ImageButton cancelButton = builder.findViewById(R.id.cancel_button);
        ImageButton neutralRatingImageButton = builder.findViewById(R.id.ratingOptionTwo);
        // Neutral always sits in slot two; with happy on the left, slot one is happy and slot
        // three unhappy, and the two are swapped otherwise.
        ImageButton unhappyRatingImageButton = leftHappyFace ? builder.findViewById(R.id.ratingOptionThree) :
                builder.findViewById(R.id.ratingOptionOne);
        ImageButton happyRatingImageButton = leftHappyFace ? builder.findViewById(R.id.ratingOptionOne) :
                builder.findViewById(R.id.ratingOptionThree);
        Picasso picasso = Picasso.with(getActivity());
        picasso.setIndicatorsEnabled(false);
        String happyRatingImageLink = getImageUrl(HAPPY_RATING_IMAGE_LINK);
        String neutralRatingImageLink = getImageUrl(NEUTRAL_RATING_IMAGE_LINK);
        String notFeelingGoodImageLink = getImageUrl(UNHAPPY_RATING_IMAGE_LINK);
        // Remote images are used only when all three links resolve, so the faces never mix remote
        // and bundled artwork.
        if (notFeelingGoodImageLink != null && neutralRatingImageLink != null && happyRatingImageLink != null) {
            RequestCreator request = Picasso.with(mActivity).load(happyRatingImageLink);
            // fit() waits until the button has been measured and resizes the image to its bounds,
            // and centerInside keeps the whole image visible without distorting it.
            request.fit();
            request.centerInside();
            request.into(happyRatingImageButton, null);
            request = Picasso.with(mActivity).load(neutralRatingImageLink);
            request.fit();
            request.centerInside();
            request.into(neutralRatingImageButton, null);
            request = Picasso.with(mActivity).load(notFeelingGoodImageLink);
            request.fit();
            request.centerInside();
            request.into(unhappyRatingImageButton, null);
        } else {
            // Fallback path: the three packaged drawables are loaded into the same buttons.
            picasso.load(R.drawable.happy_rating).into(happyRatingImageButton, null);
            picasso.load(R.drawable.neutral_rating).into(neutralRatingImageButton, null);
            picasso.load(R.drawable.unhappy_rating).into(unhappyRatingImageButton, null);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsLogger.logAnalytics(AppAnalyticsScreenDw.DISMISS_RATING_POPUP, true);
                dismiss();
            }
        });

        unhappyRatingImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsLogger.logAnalytics(AppAnalyticsScreenDw.TAPPED_NEGATIVE_RATING, true);
                // Negative and neutral ratings both lead to the same feedback dialog; this one is
                // shown before this popup is dismissed.
                new FeedbackDialog().show(mActivity.getSupportFragmentManager(), "FeedbackDialog");
                dismiss();
            }
        });

        neutralRatingImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsLogger.logAnalytics(AppAnalyticsScreenDw.TAPPED_NEUTRAL_RATING, true);
                new FeedbackDialog().show(mActivity.getSupportFragmentManager(), "FeedbackDialog");
                dismiss();
            }
        });

        happyRatingImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsLogger.logAnalytics(AppAnalyticsScreenDw.TAPPED_POSITIVE_RATING, true);
                // Only a positive rating leads on to the rating invitation.
                new RatingInviteDialog().show(mActivity.getSupportFragmentManager(), "RatingInviteDialog");
                dismiss();
            }
        });
        return builder;
    }
}
