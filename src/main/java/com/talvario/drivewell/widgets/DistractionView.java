/*
 * Shows a card with this week's phone-distraction count, a week-over-week trend line with an
 * arrow, and an optional feedback line, all read from a DistractionManager. init inflates the
 * layout into this view and starts in a placeholder state. setCurrentWeekDistractions fills in the
 * count, and showWeeklyTrend runs calculateTrend, which passes both weeks' metrics to
 * setTrendViews. When the manager is null, or the weeks involved lack trips labelled DRIVER, the
 * count returns to the placeholder and the trend stays hidden.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.pojo.TripMetric;
import com.talvario.drivewell.managers.DistractionManager;
import com.talvario.drivewell.managers.SummaryManager;
import com.talvario.sdk.types.UserTransportationMode;

import java.util.Date;

import org.joda.time.DateTime;

public class DistractionView extends ConstraintLayout {

    /**
     * The bold span starts at the first character of the formatted trend text and covers as many
     * characters as the difference has digits.
     */
    private static final int DIFFERENCE_BOLD_START_INDEX = 0;
    public TextView countView;
    public TextView trendTextView;
    public ImageView trendIcon;
    public TextView feedbackTextView;
    public boolean showFeedback = true;
    public int difference;

    public DistractionView(Context context) {
        super(context);
        init();
    }

    public DistractionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DistractionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        inflate(getContext(), R.layout.view_distraction_summary, this);
        countView = findViewById(R.id.metric_value);
        trendTextView = findViewById(R.id.trend_text);
        trendIcon = findViewById(R.id.trend_icon);
        feedbackTextView = findViewById(R.id.feedback);
        // Keeps the inflated typeface family and only adds bold.
        feedbackTextView.setTypeface(feedbackTextView.getTypeface(), Typeface.BOLD);
        setDefaultState();
    }

    public void setShowFeedback(boolean showFeedback) {
        this.showFeedback = showFeedback;
    }

    public void setDashboard(boolean isDashboard) {
    }

    private void setDefaultState() {
        countView.setBackgroundResource(R.drawable.bg_default_distraction_card);
        countView.setText(R.string.dash_distraction_card_placeholder);
        countView.setTypeface(countView.getTypeface(), Typeface.BOLD);
        countView.setTextColor(ContextCompat.getColor(getContext(), R.color.dw_body_text));
    }

    /**
     * Shows this week's distraction count, or the default state when there are no driver trips.
     *
     * @param summaryManager {@link DistractionManager}
     */
    public void setCurrentWeekDistractions(DistractionManager summaryManager) {
        if (summaryManager == null) {
            setDefaultState();
        } else {
            // The count shows only when a metric exists and there are trips labelled DRIVER in the
            // week of now. Otherwise the placeholder is restored, which clears any count shown
            // earlier.
            TripMetric tripMetric = summaryManager.getCurrentOrPreviousWeekSummary(true);
            boolean hasTrips = hasTrips(summaryManager);
            boolean hasDriverTrips = false;
            if (hasTrips) {
                //Checks if the trips in given week are driver trips or not.If False, means trips are of Unknown Transportation
                //Mode and hence will display default UI and no values will be populated.
                hasDriverTrips = !summaryManager.getLabelTripsForWeek(new DateTime(), UserTransportationMode.DRIVER).isEmpty();
            }
            if (hasDriverTrips && tripMetric != null) {
                int value = getDistractionEventsCount(tripMetric);
                countView.setText(String.valueOf(value));
                countView.setBackgroundResource(R.drawable.metric_value_text_view);
                countView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            } else {
                setDefaultState();
            }
        }
    }

    public void showWeeklyTrend(DistractionManager summaryManager) {
        // Hiding the trend views first means every early return, here or in calculateTrend, leaves
        // the trend hidden and shows no old values.
        trendTextView.setVisibility(GONE);
        trendIcon.setVisibility(GONE);
        if (summaryManager == null) {
            return;
        }
        boolean hasTrips = hasTrips(summaryManager);
        if (!hasTrips) {
            return;
        }
        calculateTrend(summaryManager);
    }

    public boolean hideTrendForNonDriverTrips(DistractionManager summaryManager, DateTime now) {
        //Checks if the trips in the current and previous week are driver trips or not. If not, trips are of Unknown
        //Transportation Mode and hence the default UI will be displayed
        int currWeekDriverTrips = summaryManager.getLabelTripsForWeek(now, UserTransportationMode.DRIVER).size();
        int prevWeekDriverTrips = summaryManager.getLabelTripsForWeek(now.minusDays(7), UserTransportationMode.DRIVER).size();
        // Returns true when either week has no DRIVER trips. For example, 3 driver trips this week
        // and 0 in the week seven days earlier gives true, and the trend stays hidden.
        return currWeekDriverTrips == 0 || prevWeekDriverTrips == 0;
    }

    public void calculateTrend(DistractionManager summaryManager) {
        DateTime dateTime = new DateTime();
        DateTime[] dates = summaryManager.getEdgeDatesWeek(dateTime);
        if (dates == null || dates.length < 2) return;
        if (summaryManager.mWeeklySummaryMap == null) return;
        DateTime current = dates[0];
        Date date = SummaryManager.getFormattedDateForMap(current);
        // No trend is shown in the first week, or in the second week when the first week was
        // partial.
        if (summaryManager.isFirstWeek(dateTime)) {
            return;
        }
        if (summaryManager.isSecondWeek(dateTime)) {
            if (summaryManager.isFirstWeekPartial()) {
                return;
            }
        }
        if (hideTrendForNonDriverTrips(summaryManager, dateTime)) {
            return;
        }
        TripMetric currentWeek = summaryManager.mWeeklySummaryMap.get(date);
        TripMetric previousWeek = null;
        // dates[0] is the key for the current week's stored metric.
        boolean isSameWeek = summaryManager.isSameMetricWeek(new DateTime(), current);
        // When dates[0] falls in the current metric week, the current week's value comes from
        // calculateWeekToDateSummary instead of the stored map.
        if (isSameWeek) {
            currentWeek = summaryManager.calculateWeekToDateSummary(current, new DateTime());
        }
        // The previous week's key is dates[0] minus seven days, formatted the same way as the
        // current key. A null key leaves previousWeek null.
        Date previousWeekDate = SummaryManager.getFormattedDateForMap(current.minusDays(7));
        if (previousWeekDate != null) {
            previousWeek = summaryManager.mWeeklySummaryMap.get(previousWeekDate);
        }

        // Both weeks must have a metric, or the trend stays hidden.
        if (currentWeek == null || previousWeek == null) return;
        setTrendViews(currentWeek, previousWeek);
    }

    public void setTrendViews(TripMetric currentWeek, TripMetric previousWeek) {
        int currentDistractionsCount = getDistractionEventsCount(currentWeek);
        int previousDistractionsCount = getDistractionEventsCount(previousWeek);
        // For example, 5 events this week and 8 last week gives -3. The text then uses the down
        // string with "3" in bold, shows the down arrow, and the feedback is good because 5 is
        // less than 8.
        difference = currentDistractionsCount - previousDistractionsCount;
        if (difference == 0) {
            trendTextView.setText(R.string.phone_distraction_trend_no_change);
            trendIcon.setImageResource(R.drawable.no_change);
        } else {
            final String differenceString = String.valueOf(Math.abs(difference));
            int textResourceId = difference > 0 ? R.string.phone_distraction_trend_up : R.string.phone_distraction_trend_down;
            String text = getResources().getString(textResourceId, differenceString);
            StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
            Spannable spannable = new SpannableString(text);
            spannable.setSpan(boldStyle, DIFFERENCE_BOLD_START_INDEX, differenceString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            trendTextView.setText(spannable);
            int trendDrawable = difference > 0 ? R.drawable.ic_trend_arrow_up : R.drawable.ic_trend_arrow_down;
            trendIcon.setImageResource(trendDrawable);
        }

        if (showFeedback) {
            // Cases: 0 and 0 gives good, 4 and 4 gives neutral, 0 and 3 gives good, and 6 and 2
            // gives bad.
            if ((currentDistractionsCount == 0 && previousDistractionsCount == 0) || (currentDistractionsCount < previousDistractionsCount)) {
                // A new week with no events, or less distracted than last week.
                feedbackTextView.setText(R.string.phone_distraction_feedback_good);
            } else if (currentDistractionsCount > 0 && currentDistractionsCount == previousDistractionsCount) {
                // Week with distractions, with no improvement.
                feedbackTextView.setText(R.string.phone_distraction_feedback_neutral);
            } else { // more distracted than last week.
                feedbackTextView.setText(R.string.phone_distraction_feedback_bad);
            }
            feedbackTextView.setVisibility(VISIBLE);
        }

        trendTextView.setVisibility(VISIBLE);
        trendIcon.setVisibility(VISIBLE);
    }

    private boolean hasTrips(DistractionManager summaryManager) {
        return !summaryManager.isTripListNullOrEmpty();
    }

    public int getDistractionEventsCount(TripMetric week) {
        // week must not be null. Both callers check for null before calling.
        return week.getTotalDistractionEventsCount();
    }
}
