/*
 * Builds a score breakdown panel from configuration: fetchConfiguredScores parses a JSON array of
 * groups of score keys, and fillCustomViews turns each group into detail rows inside
 * score_breakdown_layout, with dividers between groups. Each key is normalised by
 * scoreTypeFromString and given a title by scoreTitle, while the subclass supplies the number
 * through scoreValue and fills the row through fillView. The overall key gets no row of its own;
 * instead it reveals the layout's trip score view and its divider. mContext must be set before
 * fetchConfiguredScores, and showMiles before fillCustomViews.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.StringRes;
import androidx.collection.ArrayMap;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ConfigUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base adapter for score breakdown type data
 */

public abstract class BaseScoreBreakdownAdapter {

    public Context mContext;
    /**
     * Maps each score key to the row fillCustomViews inflated for it, so subclasses can reach a
     * row by key; a key listed twice keeps only its later row.
     */
    public Map<String, View> viewsByType = new ArrayMap<>();
    /**
     * Chooses between the miles and kilometres titles for distance_driven.
     */
    public boolean showMiles; 

    /**
     * Source-only marker with no list of allowed values, so it documents which strings are score
     * keys but does not restrict them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScoreDef {}

    public static final String SCORE_UNKNOWN = "unknown";
    public static final String SCORE_OVERALL = "overall"; //special

    public static final String SCORE_BRAKING = "braking";
    public static final String SCORE_ACCELERATION = "acceleration";
    public static final String SCORE_CORNERING = "cornering";
    public static final String SCORE_SPEEDING = "speeding";
    public static final String SCORE_PHONE_DISTRACTION = "phoneMotion";
    public static final String SCORE_DISTANCE = "distance_driven";

    public static final String TIME_DRIVING = "driving_time";
    public static final String TIME_NIGHTTIME_DRIVING = "nighttime_driving_time";
    public static final String TIME_IDLE = "idle_time";
    public static final String TIME_PHONE_DISTRACTION = "phone_motion_time";
    public static final String TIME_SPEEDING = "speeding_time";
    public static final String TIME_PHONE_TAPPING = "phone_tapping_time";
    public static final String TIME_PHONE_HANDHELD_CALL = "phone_handheld_call_time";

    public static final String EVENTS_BRAKING = "braking_events";
    public static final String EVENTS_ACCELERATION = "acceleration_events";
    public static final String EVENTS_CORNERING = "cornering_events";
    public static final String EVENTS_PHONE_DISTRACTION = "phone_motion_events";
    public static final String EVENTS_SPEEDING = "speeding_events";
    public static final String EVENTS_PHONE_TAPPING = "phone_tapping_events";
    public static final String EVENTS_PHONE_HANDHELD_CALL = "phone_handheld_call_events";


    /**
     * Fills a detail view with its title and value
     */
    public abstract void fillView(View view, @StringRes int titleString, float value);

    /**
     * Returns the number shown in the row for one key; fillCustomViews calls it only for keys
     * other than overall and unknown.
     */
    public abstract float scoreValue(@BaseScoreBreakdownAdapter.ScoreDef String scoreKey);


    /**
     * Converts a score key to its title string resource
     */

    private int scoreTitle(@BaseScoreBreakdownAdapter.ScoreDef String scoreKey){
        // Unmatched keys, including the unknown key itself, fall to the generic unknown title; a
        // null key throws NullPointerException, as any switch on a null String does.
        switch(scoreKey) {

            case SCORE_OVERALL:
                return R.string.mapTripScore;

                // scores
            case SCORE_BRAKING:
                return R.string.scoreBreakdownKeyBreaking;
            case SCORE_ACCELERATION:
                return R.string.scoreBreakdownKeyAccel;
            case SCORE_CORNERING:
                return R.string.scoreBreakdownKeyCornering;
            case SCORE_SPEEDING:
                return R.string.scoreBreakdownKeySpeeding;
            case SCORE_PHONE_DISTRACTION:
                return R.string.scoreBreakdownKeyPhoneMotion;
            case SCORE_DISTANCE:
                return showMiles?R.string.scoreBreakdownKeyDistanceMiles:R.string.scoreBreakdownKeyDistanceKms;

                // timings
            case TIME_DRIVING:
                return R.string.scoreBreakdownKeyTimeDriving;
            case TIME_NIGHTTIME_DRIVING:
                return R.string.scoreBreakdownKeyTimeNighttime;
            case TIME_IDLE:
                return R.string.scoreBreakdownKeyTimeIdle;
            case TIME_PHONE_DISTRACTION:
                return R.string.scoreBreakdownKeyTimePhoneMotion;
            case TIME_SPEEDING:
                return R.string.scoreBreakdownKeyTimeSpeeding;
            case TIME_PHONE_TAPPING:
                return R.string.scoreBreakdownKeyTimePhoneTapping;
            case TIME_PHONE_HANDHELD_CALL:
                return R.string.scoreBreakdownKeyTimePhoneHandheldCall;

            // event counts
            case EVENTS_BRAKING:
                return R.string.scoreBreakdownKeyEventsBraking;
            case EVENTS_ACCELERATION:
                return R.string.scoreBreakdownKeyEventsAcceleration;
            case EVENTS_CORNERING:
                return R.string.scoreBreakdownKeyEventsCornering;
            case EVENTS_PHONE_DISTRACTION:
                return R.string.scoreBreakdownKeyEventsPhoneMotion;
            case EVENTS_SPEEDING:
                return R.string.scoreBreakdownKeyEventsSpeeding;
            case EVENTS_PHONE_TAPPING:
                return R.string.scoreBreakdownKeyEventsPhoneTapping;
            case EVENTS_PHONE_HANDHELD_CALL:
                return R.string.scoreBreakdownKeyEventsPhoneHandheldCall;


            default:
                return R.string.scoreBreakdownKeyUnknown;
        }
    }

    /**
     * Returns the matching constant for a known key and the unknown key for anything else, using
     * exact, case-sensitive equality; e.g. "braking" gives "braking" while "Braking" gives
     * "unknown".
     */
    private String scoreTypeFromString(String scoreKey) {
        switch (scoreKey) {

            case SCORE_OVERALL:
                return SCORE_OVERALL;

            // scores
            case SCORE_BRAKING:
                return SCORE_BRAKING;
            case SCORE_ACCELERATION:
                return SCORE_ACCELERATION;
            case SCORE_CORNERING:
                return SCORE_CORNERING;
            case SCORE_SPEEDING:
                return SCORE_SPEEDING;
            case SCORE_PHONE_DISTRACTION:
                return SCORE_PHONE_DISTRACTION;
            case SCORE_DISTANCE:
                return SCORE_DISTANCE;

            // timings
            case TIME_DRIVING:
                return TIME_DRIVING;
            case TIME_NIGHTTIME_DRIVING:
                return TIME_NIGHTTIME_DRIVING;
            case TIME_IDLE:
                return TIME_IDLE;
            case TIME_PHONE_DISTRACTION:
                return TIME_PHONE_DISTRACTION;
            case TIME_SPEEDING:
                return TIME_SPEEDING;
            case TIME_PHONE_TAPPING:
                return TIME_PHONE_TAPPING;
            case TIME_PHONE_HANDHELD_CALL:
                return TIME_PHONE_HANDHELD_CALL;

            // event counts
            case EVENTS_BRAKING:
                return EVENTS_BRAKING;
            case EVENTS_ACCELERATION:
                return EVENTS_ACCELERATION;
            case EVENTS_CORNERING:
                return EVENTS_CORNERING;
            case EVENTS_PHONE_DISTRACTION:
                return EVENTS_PHONE_DISTRACTION;
            case EVENTS_SPEEDING:
                return EVENTS_SPEEDING;
            case EVENTS_PHONE_TAPPING:
                return EVENTS_PHONE_TAPPING;
            case EVENTS_PHONE_HANDHELD_CALL:
                return EVENTS_PHONE_HANDHELD_CALL;


        }

        return SCORE_UNKNOWN;
    }

    private void showOverallScore(View root, boolean showIt) {
        root.findViewById(R.id.trip_score).setVisibility(showIt?View.VISIBLE:View.GONE);
        root.findViewById(R.id.vw_divider).setVisibility(showIt?View.VISIBLE:View.GONE);
    }

    /**
     * Reads the configured trip footer scores as a list of groups of score keys
     */

    public List<List<String>> fetchConfiguredScores() {
        String tripConfig = ConfigUtils.getConfigValue(mContext.getString(R.string.mobile_config_key_trip_footer), "");

        List<List<String>> foo = new ArrayList<>();
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Type collectionType = new TypeToken<List<List<String>>>() {}.getType();
            // Gson returns null for empty input, which is replaced by an empty list below;
            // malformed JSON throws and is caught, leaving the initial empty list. For
            // [["overall"],["braking","speeding"]] the result is two groups, of one key and two
            // keys.
            foo = gsonBuilder.create().fromJson(tripConfig, collectionType);
            if (foo==null) {
                foo = new ArrayList<>();
            }
        } catch (Exception e) {
            // invalid config leaves the list empty
        }
        return foo;
    }

    /**
     * Rebuilds the panel from scratch: the trip score is hidden first so it reappears only if some
     * group names the overall key, and the container is emptied so repeated calls do not stack
     * rows.
     */
    public void fillCustomViews(View root, List<List<String>> foo) {

        // hide overall score and its divider
        showOverallScore(root, false);

        LinearLayout layout = (LinearLayout) root.findViewById(R.id.score_breakdown_layout);
        layout.removeAllViews();

        // Holds the key read last in earlier groups, including skipped unknown keys, and stays
        // null until a non-empty group has been read; the divider rule depends on it.
        @ScoreDef String lastAdded = null;

        // foo is list of lists
        for (int fooForIndex=0;fooForIndex<foo.size();fooForIndex++) {
            // A group holding only the overall key adds no row, so no divider is placed above it.
            List <String> inner = foo.get(fooForIndex);

            // row may just be overall score
            boolean isOverallOnly = inner.size() == 1 &&
                    scoreTypeFromString(inner.get(0)).equals(SCORE_OVERALL);

            // add a divider if we are not the first row, ANd not an overall score only row, and not BELOW the overall score row
            if (fooForIndex>0 && !isOverallOnly && lastAdded!=null && !lastAdded.equals(SCORE_OVERALL)) {
                // For [["overall"],["braking","speeding"],["idle_time"]]: group 0 is first, so it
                // gets no divider; group 1 follows the overall key, so it gets none either; group
                // 2 follows speeding, so one divider goes before its idle row. An empty group
                // leaves lastAdded unchanged, and an empty first group leaves it null, which also
                // suppresses the divider.
                layout.addView(LayoutInflater.from(root.getContext()).inflate(R.layout.score_breakdown_divider, layout, false));
            }

            for (String k:inner) {
                @ScoreDef String type = scoreTypeFromString(k);
                // Set before the unknown and overall checks, so a skipped key still counts as the
                // last one added when the next group's divider is decided.
                lastAdded = type;

                if (type.equals(SCORE_UNKNOWN)) {
                    continue;
                } else if (type.equals(SCORE_OVERALL)) {
                    showOverallScore(root, true);
                    continue;
                }

                // Inflated with the container as parent, for layout params, but not attached; it
                // is then added explicitly so it lands after any divider just added.
                View sample = LayoutInflater.from(root.getContext()).inflate(R.layout.score_breakdown_detail, layout, false);
                layout.addView(sample);
                viewsByType.put(type, sample);

                // The title resource comes from scoreTitle and the number from the subclass; both
                // are fetched only after the row is in the layout and in the map.
                fillView(sample, scoreTitle(type), scoreValue(type));
            }
        }
    }
}
