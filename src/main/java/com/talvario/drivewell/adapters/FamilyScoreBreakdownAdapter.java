/*
 * Fills a score breakdown panel for one family Drive, showing each category's star rating in one
 * of three rating bars chosen by its value. Tw scoring accounts get night, smoothness and roads
 * rows, with the last two rows hidden; other accounts get braking, acceleration, cornering,
 * speeding and phone motion. A rating the Drive lacks becomes -1, which fillView shows as a text
 * value instead of stars, and scoreValue returns the same ratings by key name. mContext and
 * showMiles are inherited fields, set here by the constructor.
 */
package com.talvario.drivewell.adapters;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.types.groups.Drive;
import com.talvario.sdk.Model;

public class FamilyScoreBreakdownAdapter extends BaseScoreBreakdownAdapter {
    public final Model mModel;
    public final boolean mIsTwScoring;
    public final Drive mTrip;

    public FamilyScoreBreakdownAdapter(DwApp dw, Drive trip) {
        mModel = dw.getModel();
        mContext = dw;
        mTrip = trip;
        mIsTwScoring = mModel.getAccountManager().isTwScoring();
        showMiles = dw.isMilesPreferred();
    }

    /**
     * Turns a missing rating into the given sentinel; every caller here passes -1.
     */
    private float scoreIfNull(Float score, float nullScore) {
        return score != null ? score : nullScore;
    }

    @Override
    public void fillView(
            View view,
            int aKeyResId,
            float aValue) {

        TextView key
                = (TextView) view.findViewById(R.id.scoreBreakdownRatingKey);

        key.setText(mContext.getString(aKeyResId));

        RatingBar ratingBar =
                (RatingBar) view.findViewById(R.id.scoreBreakdownValueRatingBar);

        RatingBar ratingBarLow =
                (RatingBar) view.findViewById(R.id.scoreBreakdownValueRatingBarLow);

        RatingBar ratingBarMedium =
                (RatingBar) view.findViewById(R.id.scoreBreakdownValueRatingBarMedium);

        TextView value =
                (TextView) view.findViewById(R.id.scoreBreakdownValueTextView);

        if(aValue >= 0){ // 0.0 is a valid star rating
            // The bar is picked by inclusive thresholds: a value equal to RATING_LOW uses the low
            // bar, one equal to RATING_MEDIUM uses the medium bar, and anything higher uses the
            // main bar. The chosen bar is the only one of the three left visible.
            if (aValue <= DwApp.RATING_LOW) {
                ratingBarLow.setRating(aValue);
                value.setVisibility(View.INVISIBLE);
                ratingBar.setVisibility(View.INVISIBLE);
                ratingBarMedium.setVisibility(View.INVISIBLE);
                ratingBarLow.setVisibility(View.VISIBLE);
            } else if (aValue <= DwApp.RATING_MEDIUM) {
                ratingBarMedium.setRating(aValue);
                value.setVisibility(View.INVISIBLE);
                ratingBar.setVisibility(View.INVISIBLE);
                ratingBarLow.setVisibility(View.INVISIBLE);
                ratingBarMedium.setVisibility(View.VISIBLE);
            } else {
                ratingBar.setRating(aValue);
                value.setVisibility(View.INVISIBLE);
                ratingBarMedium.setVisibility(View.INVISIBLE);
                ratingBarLow.setVisibility(View.INVISIBLE);
                ratingBar.setVisibility(View.VISIBLE);
            }
        }else {
            // With no rating, the text value is shown and the main bar is hidden; the low and
            // medium bars keep whatever visibility they already had.
            value.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Main views to fill with data
     */
    public void fillViews(View root) {
        // The flag is read once in the constructor, so the set of rows is fixed for this adapter's
        // lifetime.
        if (mIsTwScoring) {
            fillView(root.findViewById(R.id.scoreBreakdown1), R.string.scoreBreakdownKeyNight, scoreIfNull(mTrip.starRatingNight, -1.0f));
            fillView(root.findViewById(R.id.scoreBreakdown2), R.string.scoreBreakdownKeySmoothness, scoreIfNull(mTrip.starRatingSmoothness, -1.0f));
            fillView(root.findViewById(R.id.scoreBreakdown3), R.string.scoreBreakdownKeyRoads, scoreIfNull(mTrip.starRatingRoads, -1.0f));
            // Rows 4 and 5 are hidden here, and the other branch does not make them visible again.
            root.findViewById(R.id.scoreBreakdown4).setVisibility(View.GONE);
            root.findViewById(R.id.scoreBreakdown5).setVisibility(View.GONE);
        } else {
            fillView(root.findViewById(R.id.scoreBreakdown1), R.string.scoreBreakdownKeyBreaking, scoreIfNull(mTrip.starRatingBrake, -1.0f));
            fillView(root.findViewById(R.id.scoreBreakdown2), R.string.scoreBreakdownKeyAccel, scoreIfNull(mTrip.starRatingAccel, -1.0f));
            fillView(root.findViewById(R.id.scoreBreakdown3), R.string.scoreBreakdownKeyCornering, scoreIfNull(mTrip.starRatingTurn, -1.0f));
            fillView(root.findViewById(R.id.scoreBreakdown4), R.string.scoreBreakdownKeySpeeding, scoreIfNull(mTrip.starRatingSpeeding, -1.0f));
            fillView(root.findViewById(R.id.scoreBreakdown5), R.string.scoreBreakdownKeyPhoneMotion, scoreIfNull(mTrip.starRatingPhoneMotion, -1.0f));
        }
    }

    /**
     * Star rating of the trip for the given key, or -1 when unknown.
     */
    @Override
    public float scoreValue(String aKey) {
        // Keys are matched exactly and case-sensitively. An unknown key returns -1, and a null key
        // throws NullPointerException from the string switch. The Tw categories have no key here.
        switch (aKey) {
            case "acceleration":
                return scoreIfNull(mTrip.starRatingAccel, -1.0f);

            case "braking":
                return scoreIfNull(mTrip.starRatingBrake, -1.0f);

            case "cornering":
                return scoreIfNull(mTrip.starRatingTurn, -1.0f);

            case "phoneMotion":
                return scoreIfNull(mTrip.starRatingPhoneMotion, -1.0f);

            case "speeding":
                return scoreIfNull(mTrip.starRatingSpeeding, -1.0f);

        }

        return -1.0f;
    }

}
