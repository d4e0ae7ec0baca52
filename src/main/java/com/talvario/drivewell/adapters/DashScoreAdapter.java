/*
 * Drives a dashboard speedometer: it rotates a gauge image to a score, prints the score or a
 * no-score message in the middle, and fills the scored trips and distance counters. The
 * constructor looks up the views, swaps the speedo label for Tw scoring, changes the counter
 * margins when large fonts call for it, can hide the counters and sets typefaces. set takes a user
 * summary and setTeam a team; both go through setGauge and then write the counters, showing miles
 * when the activity prefers them. set also restores the speedo drawable and score colour, which
 * the no-score path replaces with another colour.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.Team;
import com.talvario.sdk.types.TripMetrics;
import com.talvario.sdk.types.UserSummary;

import java.util.Locale;

public class DashScoreAdapter implements DashScoreAdapterIF {

    public double mDisplayDensity;
    public double mFontScale;
    public final DwApp mActivity;
    public final Model mModel;

    public final ImageView mSpeedo;
    public ImageView mGauge;
    public final TextView mSpeedoScoreTextView;
    public final TextView trips;
    public final TextView mScoredDistanceLabel;
    public final TextView mScoredTripLabel;
    public final TextView distance;
    /**
     * Read from the same resource flag as angleForGaugeAtSpeedoMiddle in setGauge; it decides how
     * the gauge is hidden when there is no score.
     */
    public final boolean isAioiSpeedo;
    public final Context mContext;
    public final View mFragmentView;
    public static final String TAG = "DashScoreAdapter";
    public View mTripContainer;
    public View mDistanceContainer;
    public View notQualifiedView;
    public final double NORMAL_SCALE;
    /**
     * The literal 1.15 in shouldAdjustAccessibility matches this value.
     */
    public final double FONT_LARGE;

    public TextView mSpeedoLabel;

    /**
     * Captured once at construction, so a later change of unit preference is not seen by this
     * adapter.
     */
    public boolean showMiles;
    public DashScoreAdapter(DwApp dw, View dwFragment) {
        mContext = dw;
        mActivity = dw;
        mModel = dw.getModel();
        mFragmentView = dwFragment;
        mGauge = (ImageView) mFragmentView.findViewById(R.id.speedoGaugeImageView);
        mSpeedoScoreTextView = (TextView)
                mFragmentView.findViewById(R.id.speedoScoreTextView);
        mSpeedoLabel = (TextView)mFragmentView.findViewById(R.id.speedo_label);
        mSpeedo = (ImageView) mFragmentView.findViewById(R.id.speedoScoreImageView);

        // Tw scoring accounts get their own label text and a fixed pixel size taken from a
        // dimension resource.
        if(dw.getModel().getAccountManager().isTwScoring()){
            //Speedo label
            mSpeedoLabel.setText(R.string.dash_your_score_tw);
            mSpeedoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    dwFragment.getResources().getDimension(R.dimen.dash_speedo_label_font_size));
        }

        showMiles = mActivity.isMilesPreferred();
        trips = (TextView) mFragmentView.findViewById(R.id.scored_trips_value);
        distance = (TextView) mFragmentView.findViewById(R.id.scored_distance_value);
        mScoredTripLabel = (TextView) mFragmentView.findViewById(R.id.scored_trips_label);
        mScoredDistanceLabel = (TextView) mFragmentView.findViewById(R.id.scored_distance_label);
        isAioiSpeedo = mActivity.getResources().getBoolean(R.bool.angleForGaugeAtSpeedoMiddle);
        // The containers are found through the activity rather than the fragment view;
        // adjustAccessibilitySettings dereferences both, so they must resolve whenever it runs.
        mTripContainer = mActivity.findViewById(R.id.scored_trips_container);
        mDistanceContainer = mActivity.findViewById(R.id.scored_distance_container);

        NORMAL_SCALE = 1.0;
        FONT_LARGE = 1.15;
        mFontScale = mActivity.getResources().getConfiguration().fontScale;
        // Ratio of the configured density bucket to the screen's measured horizontal dpi; the int
        // divided by a float gives a fraction, e.g. 480 / 440 ≈ 1.09.
        mDisplayDensity = mActivity.getResources().getConfiguration().densityDpi / mActivity.getResources().getDisplayMetrics().xdpi;
        // Must follow the assignments of mFontScale and mDisplayDensity, because the check reads
        // both.
        if (shouldAdjustAccessibility()) {
            adjustAccessibilitySettings();
        }
        if (mActivity.getResources().getBoolean(R.bool.hideSpeedometerScoreAndTrip)) {
            hideTripScoreViews();
        }
        textSetTypeface();
    }

    /**
     * Sets the distance container's left margin and the trips container's right margin to
     * margin_tiny, editing the existing params in place. Containers whose params are not
     * MarginLayoutParams are left unchanged.
     */
    private void adjustAccessibilitySettings() {
        if (mDistanceContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mDistanceContainer.getLayoutParams();
            params.leftMargin = (int) mActivity.getResources().getDimension(R.dimen.margin_tiny);
        }
        if (mTripContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTripContainer.getLayoutParams();
            params.rightMargin = (int) mActivity.getResources().getDimension(R.dimen.margin_tiny);
        }

    }

    /**
     * INVISIBLE rather than GONE keeps the hidden views' space, so the surrounding layout does not
     * shift.
     */
    private void hideTripScoreViews() {
        mScoredTripLabel.setVisibility(View.INVISIBLE);
        mScoredDistanceLabel.setVisibility(View.INVISIBLE);
        distance.setVisibility(View.INVISIBLE);
        trips.setVisibility(View.INVISIBLE);
    }

    private void setPadding(int topPadding){
        mSpeedoScoreTextView.setPadding(0, topPadding, 0, 0);
    }

    /**
     * @return true if adjustments of text size or UI size are needed.
     */
    private boolean shouldAdjustAccessibility() {
        // Example: fontScale 1.1 with a density ratio of 0.9 gives false, the same scale with a
        // ratio of 1.09 gives true, and fontScale 1.3 gives true at any density.
        return (mFontScale > 1.0 && mDisplayDensity > 1.0) || mFontScale > 1.15; //FONT_LARGE
    }

    private void textSetTypeface(){
        mSpeedoLabel.setTypeface(Typeface.SANS_SERIF);
        mScoredDistanceLabel.setTypeface(Typeface.SANS_SERIF);
        mScoredTripLabel.setTypeface(Typeface.SANS_SERIF);
        distance.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        trips.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    @Override
    public void set(UserSummary us) {
        // Reset on each call, because the no-score branch of setGauge changes the text colour.
        mSpeedo.setImageResource(R.drawable.speedo);
        mSpeedoScoreTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.score_color));

        if (us == null) {
            // A missing summary is shown as no score, and the counters keep their previous text.
            setGauge(0);
        } else {
            setGauge(Math.round(us.score));
            if(us.tripMetrics != null) {
                // When this flag is set, the counters show car-free trips and total trips instead
                // of scored trips and scored distance.
                boolean isLargerScoreTrip = mActivity.getResources().getBoolean(R.bool.showNonCarTripsOnDashboard);
                updateTripLabel(us, isLargerScoreTrip);
                updateDistanceLabel(us, isLargerScoreTrip);
            }
        }
    }

    public void setGauge(float dashScore) {
        boolean angleForGaugeAtSpeedoMiddle = mActivity.getResources().getBoolean(R.bool.angleForGaugeAtSpeedoMiddle);
        if (angleForGaugeAtSpeedoMiddle) {
            // Linear mapping: score 50 gives 130 degrees and 100 gives 260.
            float mGaugeAngle = 260 * dashScore / 100;
            mGauge.setRotation(mGaugeAngle);
        } else { // calculateGuageAngle;
            // Moves in steps of 4 score points at 9.04 degrees per step, starting from -135.8.
            // Example: 50 gives floor(12.5) = 12 steps, so 12 × 9.04 − 135.8 = −27.32; 100 gives
            // 25 × 9.04 − 135.8 = 90.2; 0 gives −135.8.
            float gaugeAngle = Float.valueOf((float)Math.floor(dashScore *.25)).intValue() * 9.04f - 135.8f;
            mGauge.setRotation(gaugeAngle);
        }
        // A score of zero or below counts as no score, so a real score of 0 shows the no-score
        // text.
        if (dashScore > 0.0f) {
            mSpeedoScoreTextView.setText(String.valueOf(Math.round(dashScore)));
            if (shouldAdjustAccessibility()) {
                mSpeedoScoreTextView
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) mContext.getResources().getDimension(R.dimen.dash_speedo_score_font_size_small));
            } else {
                mSpeedoScoreTextView
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) mContext.getResources().getDimension(R.dimen.dash_speedo_score_font_size));
            }
            mSpeedoScoreTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            // Clears any top padding the no-score branch added, so the number is not pushed down
            // by it.
            if(mSpeedoScoreTextView.getPaddingTop() != 0)
                setPadding(0);

            mGauge.setVisibility(View.VISIBLE);
        } else {
            mSpeedoScoreTextView.setText(mContext.getString(R.string.dash_streak_body_no_score));
            setTextColorWhenNoScore();
            mSpeedoScoreTextView.setTypeface(mSpeedoScoreTextView.getTypeface(), Typeface.BOLD);

            // In this mode the gauge becomes INVISIBLE and keeps its space; in the other mode it
            // becomes GONE.
            if(isAioiSpeedo){
                mGauge.setVisibility(View.INVISIBLE);
                // Japanese locales use their own no-score font size and no top padding; other
                // locales get the standard size plus a top padding.
                if(Locale.getDefault().getLanguage().equals("ja")) {
                    mSpeedoScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            mContext.getResources().getDimension(R.dimen.dash_speedo_no_score_font_size_jp));
                    setPadding(0);
                }else{
                    mSpeedoScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            mContext.getResources().getDimension(R.dimen.dash_speedo_no_score_font_size));
                    setPadding(mActivity.getResources().getDimensionPixelSize(R.dimen.speedo_score_top_padding));
                }
            }else {
                mSpeedoScoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mContext.getResources().getDimension(R.dimen.dash_speedo_no_score_font_size));
                mGauge.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setTeam(Team tm) {
        if (tm == null) {
            setGauge(0);
        } else {
            // Follows the same gauge path as set, but the counters always show scored trips and
            // scored distance, with no switch for non-car trips.
            setGauge(Math.round(tm.score));

            TripMetrics tripMetrics = tm.tripMetrics;
            if(tripMetrics != null) {
                trips.setText(String.valueOf(tripMetrics.userScoreTrips));
                // The kilometre value is rounded to a whole number before any miles conversion,
                // and the converted value is truncated to an int.
                int distanceKm = Math.round(tm.tripMetrics.userScoreKm);
                if (showMiles) {
                    int miles = (int) Utils.getAsRoundedMiles(distanceKm);
                    distance.setText(String.valueOf(miles));
                } else {
                    distance.setText(String.valueOf(distanceKm));
                }
            }
        }
    }

    public void setTextColorWhenNoScore() {
        mSpeedoScoreTextView.setTextColor(ContextCompat
                .getColor(mActivity.getApplicationContext(), R.color.tool_bar));
    }

    public void updateDistanceLabel(UserSummary us, boolean isLargerScoreTrips) {
        if(isLargerScoreTrips) {
            // In this mode the distance view shows a trip count, not a distance.
            distance.setText(String.valueOf(us.tripMetrics.totalTrips));
        } else {
            int distanceKm = Math.round(us.tripMetrics.userScoreKm);
            if (showMiles) {
                int miles = (int) Utils.getAsRoundedMiles(distanceKm);
                distance.setText(String.valueOf(miles));
            } else {
                distance.setText(String.valueOf(distanceKm));
            }
        }
    }
    public void updateTripLabel(UserSummary us, boolean isLargerScoreTrips) {
        if(isLargerScoreTrips) {
            trips.setText(String.valueOf(us.tripMetrics.carfreeTrips));
        } else {
            trips.setText(String.valueOf(us.tripMetrics.userScoreTrips));
        }
    }
}
