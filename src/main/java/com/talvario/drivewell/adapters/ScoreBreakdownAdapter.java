/*
 * Shows a trip's score breakdown rows, each as a star rating or, when the rating is negative, as a
 * text metric such as a count, duration or distance. fillViews picks which metrics go in the five
 * rows from the scoring mode, then calls fillView for each row. fillView picks one of three
 * colour-banded rating bars by threshold, or falls back to getValueForMetricByKeyResId, which asks
 * SummaryManager for this trip's event counts and durations. updateWithDriveDetails later
 * overwrites idle, night, and handheld-call text in rows found through viewsByType, skipping any
 * row not registered there.
 */
package com.talvario.drivewell.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.pojo.DriveDetailsNew;
import com.talvario.drivewell.api.pojo.EventV1;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.managers.SummaryManager;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.ProcessedTripSummary;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScoreBreakdownAdapter extends BaseScoreBreakdownAdapter {

    @NonNull
    public final Model mModel;

    @NonNull
    public final ProcessedTripSummary mTrip;

    @NonNull
    public SummaryManager mSummaryManager;

    /**
     * Read once in the constructor, so a later change to the account's scoring mode needs a new
     * adapter.
     */
    public final boolean mIsTwScoring;

    /**
     * mContext must be set here because fillView and every formatter read it. showMiles is
     * captured once, so a later change to the unit preference is not picked up.
     */
    public ScoreBreakdownAdapter(AppModelActivity activity, ProcessedTripSummary trip, SummaryManager summaryManager) {
        mModel = activity.getModel();
        mContext = activity;
        mTrip = trip;
        mIsTwScoring = mModel.getAccountManager().isTwScoring();
        showMiles = activity.isMilesPreferred();
        mSummaryManager = summaryManager;
    }

    /**
     * The layout must contain all five scoreBreakdown row ids, because each lookup is used without
     * a null check. Tw scoring shows three rows and hides rows 4 and 5. Octo scoring shows four
     * rows and hides row 5. Otherwise all five rows are filled.
     */
    public void fillViews(View view) {
        if (mIsTwScoring) {
            fillView(view.findViewById(R.id.scoreBreakdown1), R.string.scoreBreakdownKeyNight, mTrip.starRatingNight);
            fillView(view.findViewById(R.id.scoreBreakdown2), R.string.scoreBreakdownKeySmoothness, mTrip.starRatingSmoothness);
            fillView(view.findViewById(R.id.scoreBreakdown3), R.string.scoreBreakdownKeyRoads, mTrip.starRatingRoads);
            view.findViewById(R.id.scoreBreakdown4).setVisibility(View.GONE);
            view.findViewById(R.id.scoreBreakdown5).setVisibility(View.GONE);
        } else if (mContext.getResources().getBoolean(R.bool.isOctoScoringEnabled)) {
            fillView(view.findViewById(R.id.scoreBreakdown1), R.string.scoreBreakdownKeySmoothness, mTrip.starRatingSmoothness);
            fillView(view.findViewById(R.id.scoreBreakdown2), R.string.scoreBreakdownKeyRoads, mTrip.starRatingRoads);
            fillView(view.findViewById(R.id.scoreBreakdown3), R.string.scoreBreakdownKeyNight, mTrip.starRatingNight);
            fillView(view.findViewById(R.id.scoreBreakdown4), R.string.scoreBreakdownKeyPhoneMotion, mTrip.starRatingPhoneMotion);
            view.findViewById(R.id.scoreBreakdown5).setVisibility(View.GONE);
        } else {
            fillView(view.findViewById(R.id.scoreBreakdown1), R.string.scoreBreakdownKeyBreaking, mTrip.starRatingBrake);
            fillView(view.findViewById(R.id.scoreBreakdown2), R.string.scoreBreakdownKeyAccel, mTrip.starRatingAccel);
            fillView(view.findViewById(R.id.scoreBreakdown3), R.string.scoreBreakdownKeyCornering, mTrip.starRatingTurn);
            fillView(view.findViewById(R.id.scoreBreakdown4), R.string.scoreBreakdownKeySpeeding, mTrip.starRatingSpeeding);
            fillView(view.findViewById(R.id.scoreBreakdown5), R.string.scoreBreakdownKeyPhoneMotion, mTrip.starRatingPhoneMotion);
        }
    }

    /**
     * A rating of zero or more shows exactly one bar. The low bar is used up to and including
     * RATING_LOW, the medium bar up to and including RATING_MEDIUM, and the full bar above that. A
     * negative rating shows the text value instead.
     */
    @Override
    public void fillView(View view, @StringRes int resId, float rating) {
        TextView key = (TextView) view.findViewById(R.id.scoreBreakdownRatingKey);
        key.setText(mContext.getString(resId));

        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.scoreBreakdownValueRatingBar);
        RatingBar ratingBarLow = (RatingBar) view.findViewById(R.id.scoreBreakdownValueRatingBarLow);
        RatingBar ratingBarMedium = (RatingBar) view.findViewById(R.id.scoreBreakdownValueRatingBarMedium);
        TextView textView = (TextView) view.findViewById(R.id.scoreBreakdownValueTextView);

        // Zero counts as a rating, not a text metric, so a zero score still shows the low bar.
        if (rating >= 0) {
            if (rating <= DwApp.RATING_LOW) { // Low value
                ratingBarLow.setRating(rating);
                textView.setVisibility(View.INVISIBLE);
                ratingBar.setVisibility(View.INVISIBLE);
                ratingBarMedium.setVisibility(View.INVISIBLE);
                ratingBarLow.setVisibility(View.VISIBLE);
            } else if (rating <= DwApp.RATING_MEDIUM) { // Medium value
                ratingBarMedium.setRating(rating);
                textView.setVisibility(View.INVISIBLE);
                ratingBar.setVisibility(View.INVISIBLE);
                ratingBarLow.setVisibility(View.INVISIBLE);
                ratingBarMedium.setVisibility(View.VISIBLE);
            } else {
                ratingBar.setRating(rating);
                textView.setVisibility(View.INVISIBLE);
                ratingBarMedium.setVisibility(View.INVISIBLE);
                ratingBarLow.setVisibility(View.INVISIBLE);
                ratingBar.setVisibility(View.VISIBLE);
            }
        } else {
            textView.setVisibility(View.VISIBLE);
            String value = getValueForMetricByKeyResId(resId);
            // An empty result, from an unmatched key or a null context, leaves whatever text the
            // view already held.
            if (!value.isEmpty()) {
                textView.setText(value);
            }
            ratingBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The five rating types return the trip's star ratings. The listed metric types return -1,
     * which lands in fillView's negative branch and shows text. Any other string returns 0, which
     * shows as a rating. A null type throws NullPointerException, as a String switch does.
     */
    @Override
    public float scoreValue(String type) {
        switch (type) {
            case "acceleration":
                return mTrip.starRatingAccel;
            case "speeding":
                return mTrip.starRatingSpeeding;
            case "cornering":
                return mTrip.starRatingTurn;
            case "braking":
                return mTrip.starRatingBrake;
            case "phoneMotion":
                return mTrip.starRatingPhoneMotion;
            case "distance_driven":
            case "driving_time":
            case "nighttime_driving_time":
            case "idle_time":
            case "phone_motion_time":
            case "speeding_time":
            case "phone_tapping_time":
            case "phone_handheld_call_time":
            case "braking_events":
            case "acceleration_events":
            case "cornering_events":
            case "phone_motion_events":
            case "speeding_events":
            case "phone_tapping_events":
            case "phone_handheld_call_events":
                return -1;
            default:
                return 0;
        }
    }

    /**
     * Returns early, writing nothing, when the view has no context or there is no trip or driveV1.
     * Missing seconds default to 0, so the text is still written.
     */
    public void updateWithDriveDetails(View scoreBreakdown, DriveDetailsNew trip) {
        if (scoreBreakdown.getContext() == null || trip == null || trip.driveV1 == null) {
            return;
        }

        int idleSeconds = trip.driveV1.idleSeconds != null ? trip.driveV1.idleSeconds : 0;

        TextView tv = getValueTextViewForType("idle_time");
        if (tv != null) {
            tv.setText(formatDurationValue(Integer.valueOf(idleSeconds)));
        }

        long nightDrivingTime = trip.driveV1.nightDrivingSeconds != null ? trip.driveV1.nightDrivingSeconds : 0;

        tv = getValueTextViewForType("nighttime_driving_time");
        if (tv != null) {
            // Seconds are rounded to whole minutes: 90 s gives 1.5, shown as 2 min, and 89 s gives
            // about 1.48, shown as 1 min.
            tv.setText(String.format(Locale.getDefault(), "%d min", Math.round(nightDrivingTime / 60f)));
        }

        // Count handheld call events and sum their durations
        int handheldCallEvents = 0;
        // Only events whose subType equals "handheld" in any letter case are counted. A null
        // eventsList still writes 0 events and a zero duration.
        int handheldCallDuration = 0;
        List<EventV1> events = trip.eventsList;
        if (events != null) {
            for (EventV1 event : events) {
                if (event.subType != null && event.subType.equalsIgnoreCase("handheld")) {
                    handheldCallEvents++;
                    handheldCallDuration += event.durationSec;
                }
            }
        }

        tv = getValueTextViewForType("phone_handheld_call_events");
        if (tv != null) {
            tv.setText(formatIntegerValue(Integer.valueOf(handheldCallEvents)));
        }

        tv = getValueTextViewForType("phone_handheld_call_time");
        if (tv != null) {
            tv.setText(formatDurationValue(Integer.valueOf(handheldCallDuration)));
        }
    }

    /**
     * Returns null when no row is registered for the type. Every caller checks for that and skips
     * the update.
     */
    private TextView getValueTextViewForType(String type) {
        RelativeLayout rl = (RelativeLayout) viewsByType.get(type);
        if (rl == null) {
            return null;
        }
        return (TextView) rl.findViewById(R.id.scoreBreakdownValueTextView);
    }

    /**
     * Event counts for the whole trip are recomputed on every call, even for keys that don't use
     * them. Keys with no case return "", and placeholder keys return "-". The annotation silences
     * lint's warning about switching on resource ids.
     */
    @SuppressLint("NonConstantResourceId")
    private String getValueForMetricByKeyResId(@StringRes int key) {
        Map<MapEventType, Integer> eventsCounts = mSummaryManager.calculateTripEventsCount(mTrip.driveId);

        String result = "";
        switch (key) {
            case R.string.scoreBreakdownKeyEventsPhoneHandheldCall:
                result = "-";
                break;
            case R.string.scoreBreakdownKeyTimeDriving:
                result = formatTimeValue(mTrip.getDurationMillis());
                break;
            case R.string.scoreBreakdownKeyTimeSpeeding:
                int durationSpeeding = getDurationFor(MapEventType.SPEEDING);
                result = formatDurationValue(durationSpeeding);
                break;
            case R.string.scoreBreakdownKeyEventsSpeeding:
                // Map.get returns null when the trip has no events of a type, and
                // formatIntegerValue turns that into "0".
                result = formatIntegerValue(eventsCounts.get(MapEventType.SPEEDING));
                break;
            case R.string.scoreBreakdownKeyTimePhoneMotion:
                int phoneMoved = getDurationFor(MapEventType.PHONE_MOVED);
                result = formatDurationValue(phoneMoved);
                break;
            case R.string.scoreBreakdownKeyEventsPhoneMotion:
                result = formatIntegerValue(eventsCounts.get(MapEventType.PHONE_MOVED));
                break;
            case R.string.scoreBreakdownKeyTimePhoneTapping:
                int tapping = getDurationFor(MapEventType.TAPPING);
                result = formatDurationValue(tapping);
                break;
            case R.string.scoreBreakdownKeyEventsPhoneTapping:
                result = formatIntegerValue(eventsCounts.get(MapEventType.TAPPING));
                break;
            case R.string.scoreBreakdownKeyEventsAcceleration:
                result = formatIntegerValue(eventsCounts.get(MapEventType.HARD_ACCEL));
                break;
            case R.string.scoreBreakdownKeyEventsBraking:
                result = formatIntegerValue(eventsCounts.get(MapEventType.HARD_BRAKE));
                break;
            case R.string.scoreBreakdownKeyTimeNighttime:
                result = "-";
                break;
            case R.string.scoreBreakdownKeyEventsCornering:
                result = formatIntegerValue(eventsCounts.get(MapEventType.HARD_TURN));
                break;
            case R.string.scoreBreakdownKeyDistanceMiles:
            case R.string.scoreBreakdownKeyDistanceKms:
                // Both distance keys share this branch, and the unit follows showMiles, not the
                // key. For example, 10 km in miles is 6.21371, shown as "6.2 mi".
                float distance = showMiles ? mTrip.distanceMapmatchedKm * 0.621371F : mTrip.distanceMapmatchedKm;
                String unit = showMiles ? "mi" : "km";
                result = String.format(Locale.getDefault(), "%.1f %s", distance, unit);
                break;
            case R.string.scoreBreakdownKeyTimeIdle:
            case R.string.scoreBreakdownKeyTimePhoneHandheldCall:
                result = "-";
                break;
        }
        return result;
    }

    private int getDurationFor(MapEventType eventType) {
        return mSummaryManager.calculateTripEventDurationsForEventType(mTrip.driveId, eventType);
    }

    /**
     * For example, 5,430,000 ms is 5430 s. That is at least 3600, so the hours format gets 1 hour
     * and 5430 % 3600 / 60 = 30 minutes. Under 60 s a fixed string is used instead of a number.
     */
    private String formatTimeValue(long timeMillis) {
        if (mContext == null) {
            return "";
        }
        long seconds = timeMillis / 1000;
        if (seconds < 60) {
            return mContext.getString(R.string.tripListDurationLessThanOneMinute);
        } else if (seconds < 3600) {
            return String.format(mContext.getString(R.string.tripListDurationMinutes), seconds / 60);
        } else {
            return String.format(mContext.getString(R.string.tripListDurationHours), seconds / 3600, seconds % 3600 / 60);
        }
    }

    /**
     * Splits seconds into minutes and the remaining seconds for the format string: 125 gives 2 and
     * 5. A null value is treated as 0.
     */
    private String formatDurationValue(Integer value) {
        int durationValue = value != null ? value : 0;
        long minutes = durationValue / 60L;
        long seconds = durationValue % 60;
        String duration = mContext.getString(R.string.distraction_duration_format);
        return String.format(Locale.getDefault(), duration, minutes, seconds);
    }

    /**
     * A null value, such as a missing map entry, formats as "0".
     */
    private String formatIntegerValue(Integer value) {
        int integerValue = value != null ? value : 0;
        return String.format(Locale.getDefault(), "%d", integerValue);
    }
}
