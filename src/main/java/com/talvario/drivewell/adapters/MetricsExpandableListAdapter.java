/*
 * Builds and draws the groups of an expandable weekly summary list: one card per configured
 * metric, optionally followed by a hint row and the trips of the visible date. updateDataSource
 * sends control through updateDataSourceWithMetrics and updateMetricsGroup, which read this week's
 * and the previous week's TripMetric from the SummaryManager weekly map and rebuild
 * mListMetricGroup, includedMetrics and currentWeekMetric. getChartData then uses includedMetrics
 * and the daily map to fill metricEventsCount. The list callbacks draw card, trip and hint rows,
 * and a seven-bar chart in each expanded card. Trip rows are drawn by the TripAdapter, and taps go
 * to the NavigationHandler; both must be set before rows are bound.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.pojo.TripMetric;
import com.talvario.drivewell.app.TripListFragment;
import com.talvario.drivewell.managers.MetricType;
import com.talvario.drivewell.managers.MetricsGroup;
import com.talvario.drivewell.managers.SummaryManager;
import com.talvario.drivewell.managers.models.TripDateCount;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.SummaryUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.TripState;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BaseDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Group positions index mListMetricGroup directly, and every child lookup returns its group's
 * object, so one list drives both levels.
 */
public class MetricsExpandableListAdapter extends BaseExpandableListAdapter {
    public static final String TAG = "MetricsExpandableListAdapter";
    public SummaryManager summaryManager;
    public Context mContext;
    /**
     * Holds mixed entries: MetricsGroup cards, an Integer string resource used as a hint
     * placeholder, and ProcessedTripSummary trips. getGroupType classifies each entry with
     * instanceof checks.
     */
    public List<Object> mListMetricGroup;
    /**
     * Read with a chart bar index (0 to 6) in updateDailyNavigationLink and in the direct
     * navigation listener, so its order must follow the chart's day order.
     */
    public List<TripDateCount> tripsCounts;
    public Profile mProfile;
    public List<MetricType> includedMetrics;
    /**
     * Maps each metric to one int per day of the displayed week, where -1 marks a day without
     * data; filled by calculateChartData.
     */
    public Map<MetricType, List<Integer>> metricEventsCount = new HashMap<>();
    /**
     * Keyed by group position; keeps the last highlight on a bar with a positive value, so it can
     * be restored when the user taps an empty bar or clears the selection.
     */
    public Map<Integer, Highlight> groupHighlightMap = new HashMap<>();

    public TripAdapter tripAdapter;
    public NavigationHandler navigationHandler;
    /**
     * The week's metric stored by updateMetricsGroup, or an empty TripMetric if none was found;
     * showDistractionLayout reads its speeding and phone durations.
     */
    public TripMetric currentWeekMetric;
    /**
     * Overwritten each time a child view is filled, so it refers to the most recently bound
     * expanded card.
     */
    public View comboView;
    /**
     * When true, tapping a bar opens that day directly; when false, taps only move the highlight
     * and a separate link below the chart does the navigation.
     */
    public boolean isDirectChartNavigationEnabled;

    /**
     * Must be called before the help text or any navigation link is tapped, because those click
     * handlers call navigationHandler without a null check.
     */
    public void setDailyNavigationHandler(NavigationHandler navigationHandler){
        this.navigationHandler = navigationHandler;
    }

    /**
     * X-axis labels starting with Sunday. Its length of 7 also sets how many bars updateChart and
     * initializeChart build, so every list in metricEventsCount needs at least seven values.
     */
    public String[] daysOfWeek = new String[]{"S", "M", "T", "W", "T", "F", "S"};

    public MetricsExpandableListAdapter(Context context, SummaryManager summaryManager, Profile mProfile) {
        super();
        mContext = context;
        this.summaryManager = summaryManager;
        this.mProfile = mProfile;
        // Read once at construction, so a change to the resource only takes effect for a new
        // adapter.
        isDirectChartNavigationEnabled = mContext.getResources().getBoolean(R.bool.enable_direct_chart_navigation);
    }

    /**
     * Leaves the current list untouched when the week start or the weekly map is missing.
     * Otherwise it rebuilds the metric cards and, if the weekly trip list is enabled, appends the
     * hint placeholder and the trips. The result is ordered cards, then hint, then trips.
     */
    public void updateDataSource(DateTime startOfWeek) {
        if(startOfWeek == null)
         return;

        if(summaryManager.mWeeklySummaryMap == null)
            return;

        updateDataSourceWithMetrics(startOfWeek);


        // checking if the weekly trip list is enabled
        if (summaryManager.isWeeklyTripListEnabled()) {
            // The string id is stored as a plain Integer. It is neither a MetricsGroup nor a trip,
            // so it becomes a TYPE_HINT row, and updateHintLabel chooses the shown text itself.
            mListMetricGroup.add(R.string.trip_recording_hint);
            addTrips();
        }
    }

    /**
     * A null trip list adds nothing, so the hint row can end up with no trips after it.
     */
    private void addTrips() {
        List<ProcessedTripSummary> summaries = summaryManager.getTripsForVisibleDate();
        if (summaries != null) {
            mListMetricGroup.addAll(summaries);
        }
    }

    /**
     * registrationDate lets calculateChartData tell days before registration, which get -1, from
     * days with no trips, which get 0.
     */
    public void getChartData(Profile profile) {
        if(profile == null)
            return;

        // Iterates includedMetrics, which only updateMetricsGroup builds, so updateDataSource has
        // to run first.
        metricEventsCount = calculateChartData(includedMetrics, profile.registrationDate);
    }

    public void updateDataSourceWithMetrics(DateTime startOfWeek) {
        // tripsCounts is refreshed before any of the early returns below, so it can change even
        // when the cards do not.
        tripsCounts = summaryManager.getTripCountsByDayForWeekWithWeeklyMap();

        DateTime[] edgeDatesThisWeek = summaryManager.getEdgeDatesWeek(startOfWeek);
        Map<Date, TripMetric> sumMap = summaryManager.mWeeklySummaryMap;
        if(edgeDatesThisWeek == null || edgeDatesThisWeek.length < 2)
            return;
        if(sumMap == null)
            return;

        // Index 0 of the edge dates is the start of the week and is used as the weekly map key.
        DateTime startOfWeekForQuery = edgeDatesThisWeek[0];
        Date startOfWeekDateForQuery = SummaryManager.getFormattedDateForMap(startOfWeekForQuery);
        if(startOfWeekDateForQuery == null)
            return;
        TripMetric summary = sumMap.get(startOfWeekDateForQuery);

        // A comparison is skipped for the first week, and for the second week when the first week
        // was partial. In both cases the cards are built as a first week.
        boolean skipPrevious = summaryManager.isFirstWeek(startOfWeek)
                || (summaryManager.isSecondWeek(startOfWeek) && summaryManager.isFirstWeekPartial());
        TripMetric summaryPrevious = null;
        boolean firstWeek = false;
        if (!skipPrevious) {
            // Only the week that contains now is recalculated; past weeks keep the stored weekly
            // map entry.
            if (summaryManager.isSameMetricWeek(new DateTime(), startOfWeekForQuery)) {
                // There's no daily summary for this week (it would only be up to the previous day), so
                // we calculate a week-to-date summary.
                summary = summaryManager.calculateWeekToDateSummary(startOfWeekForQuery, new DateTime());
            }
            // Date of the metric is seven days behind the displayed week.
            Date previousWeekDateForQuery
                    = SummaryManager.getFormattedDateForMap(startOfWeekForQuery.minusDays(7));
            // A missing key leaves summaryPrevious null, and updateMetricsGroup then compares
            // against an empty TripMetric.
            if (previousWeekDateForQuery != null) {
                summaryPrevious = sumMap.get(previousWeekDateForQuery);
            }
        } else {
            firstWeek = true;
        }

        // firstWeek true means no previous week was loaded, so the change indicators are hidden.
        handleMetricsHelper(!firstWeek, summary, summaryPrevious);
    }

    /**
     * Chooses between a first-week build, which has no previous summary and hides the changes, and
     * a build that compares against the previous week.
     */
    public void handleMetricsHelper(boolean previousWeekLoaded,
                             TripMetric summaryThisWeek,
                             TripMetric summaryPreviousWeek) {
        if (!previousWeekLoaded) {
            updateMetricsGroup(summaryThisWeek, null, true);
        } else {
            updateMetricsGroup(summaryThisWeek, summaryPreviousWeek, false);
        }
    }

    /**
     * Null summaries are replaced with empty TripMetric objects so SummaryUtils.getMetricValue
     * always gets an object. The list is replaced here, which is why updateDataSource adds the
     * hint and trips only afterwards.
     */
    private void updateMetricsGroup(TripMetric summaryThisWeek, TripMetric summaryPreviousWeek, boolean isFirstWeek) {
        TripMetric thisWeek = summaryThisWeek;
        if (thisWeek == null) {
            thisWeek = new TripMetric();
        }
        TripMetric lastWeek = summaryPreviousWeek;
        if (summaryPreviousWeek == null) {
            lastWeek = new TripMetric();
        }

        includedMetrics = new ArrayList<>();
        // The configured order wins. The default resource array is used only when the config list
        // is missing or empty, so an empty config never produces zero cards.
        List<Integer> configMetrics = ConfigUtils.getSingleKeyList(mContext, Integer.class, R.string.mobile_config_key_weekly_metrics_order, R.string.mobile_config_sub_key_displayed_metrics);

        if (configMetrics == null) // treat a missing list as empty
            configMetrics = new ArrayList<>();

        if (configMetrics.isEmpty()) {
            int[] default_metrics = mContext.getResources().getIntArray(R.array.default_weekly_summary_display_metrics);
            for (int id : default_metrics) {
                includedMetrics.add(MetricType.fromId(id));
            }
        } else {
            for (int id : configMetrics) {
                includedMetrics.add(MetricType.fromId(id));
            }
        }
        // Cards are appended in includedMetrics order, which is also the order they are shown in.
        mListMetricGroup = new ArrayList<>();
        for (MetricType type : includedMetrics) {
            calculateMetricData(type, thisWeek, lastWeek, isFirstWeek);
        }

        // Set after the cards are built; the duration rows of speeding and phone cards read it.
        currentWeekMetric = thisWeek;
    }

    @Override
    public int getGroupCount() {
        // Returns 0 before the first updateDataSource, so an empty list can be drawn before data
        // arrives.
        if(mListMetricGroup == null)
            return 0;
        return mListMetricGroup.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only metric cards expand, each to a single child holding the chart; trip and hint rows
        // have no children.
        if(mListMetricGroup.get(groupPosition) instanceof MetricsGroup)  {
            return 1; // every group has at most one expandable section
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        if(mListMetricGroup == null)
            return null;

        // An out-of-range position is logged and gives null instead of throwing, and
        // fillWithMetrics ignores a null group.
        if(groupPosition < 0 || groupPosition >= mListMetricGroup.size()){
            CLog.e(TAG, "Tried to access group outside of the list size", null);
            return null;
        }

        return mListMetricGroup.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child has no data of its own; getChildView builds the expanded card from the group's
        // MetricsGroup.
        return getGroup(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child reports id 0, so ids cannot tell rows apart; hasStableIds returns
        // false to match.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // getGroupType and getGroupTypeCount let the list hand back a recycled convertView of the
        // same row type, so each branch can reuse it without checking its layout.
        int rowType = getGroupType(groupPosition);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (null == inflater) {
            return null;
        }

        if(rowType == TYPE_TRIP){
            // time to make a trip row

            if(getGroup(groupPosition) instanceof ProcessedTripSummary){
                ProcessedTripSummary trip = (ProcessedTripSummary) getGroup(groupPosition);
                // Trip rows are fully delegated to the shared TripAdapter, so trip row state such
                // as bulk edit lives there.
                return tripAdapter.fillView(trip, convertView, parent, null, false,false);
            }

        }
        else if(rowType == TYPE_CARD){

            if (null == convertView) {
                // Inflated without a parent; the list attaches the returned view itself.
                convertView = inflater.inflate(R.layout.summary_expandable_list_collapsed, null);
            }
            // The arrow is redrawn on every bind because a recycled view may show the state of
            // another group.
            updateArrows(convertView, isExpanded);
            fillWithMetrics(convertView, getGroup(groupPosition));

        } else {
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.view_trip_list_hint, null);
            }

            TextView hintLabel = (TextView) convertView.findViewById(R.id.summaryTripListLabelHint);
            // The hint text and visibility are decided on every bind, from the current trips and
            // dialog timestamps.
            updateHintLabel(hintLabel);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (null == inflater) {
                return null;
            }

            convertView = inflater.inflate(R.layout.summary_expandable_list_expanded, null);
        }
        // Fills the labels, the change box and the optional duration row from the card's
        // MetricsGroup.
        fillChildWithData(convertView, getGroup(groupPosition));
        setChartData(convertView, groupPosition);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public int getGroupTypeCount() {
        // Android expects getGroupType to return values from 0 up to this count minus one;
        // TYPE_CARD, TYPE_TRIP and TYPE_HINT are 0, 1 and 2.
        return INT_COUNT;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Anything that is neither a MetricsGroup nor a trip, such as the Integer placeholder,
        // becomes a hint row.
        if(mListMetricGroup.get(groupPosition) instanceof MetricsGroup) {
            return TYPE_CARD;
        } else if(mListMetricGroup.get(groupPosition) instanceof ProcessedTripSummary){
            return TYPE_TRIP;
        } else {
            return TYPE_HINT;
        }
    }

    private void updateArrows(View convertView, boolean isExpanded){

        if(convertView == null)
            return;

        ImageView indicator = (ImageView)convertView.findViewById(R.id.group_indicator_custom);
        if(indicator==null)
            return;
        // Up arrow when expanded, down arrow when collapsed.
        if(isExpanded){
            indicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.up_arrow));
        } else {
            indicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.down_arrow));
        }
    }

    /**
     * Non-card groups are ignored. The change caption is set before the null checks, so it depends
     * only on whether the latest week is shown.
     */
    public void fillChildWithData(View convertView, Object group){

        if(!(group instanceof MetricsGroup))
            return;

        TextView helpText = (TextView)convertView.findViewById(R.id.distraction_help_text);
        TextView change = (TextView)convertView.findViewById(R.id.expanded_change_value);
        TextView changeText = (TextView)convertView.findViewById(R.id.expanded_change_text);
        ImageView changeIcon = (ImageView)convertView.findViewById(R.id.expanded_change_icon);
        comboView = convertView.findViewById(R.id.change_details_combo_box);
        if(summaryManager.isLatestWeek()) {
            changeText.setText(R.string.expanded_child_text);
        } else {
            changeText.setText(R.string.expanded_child_text_previous);
        }

        if(helpText == null || change == null || changeIcon == null)
            return;

        final MetricsGroup metricsGroup = (MetricsGroup) group;

        final MetricType type = metricsGroup.getDistractionType();


        String headerText = mContext.getResources().getString(R.string.metric_info_title, SummaryUtils.getWeeklyMetricLabel(mContext, type));

        helpText.setText(headerText);
        // The metric type is captured for the listener, so the dialog matches the card this view
        // was last bound to.
        helpText.setOnClickListener(view -> navigationHandler.showMetricInfoDialog(type));

        // The comparison box is hidden for a first week, because there is no previous week to
        // compare against.
        if (metricsGroup.isFirstWeek()) {
            comboView.setVisibility(View.GONE);
        } else {
            comboView.setVisibility(View.VISIBLE);
        }

        showChangesToUser(change, changeIcon, (MetricsGroup) group);
        showDistractionLayout(type, convertView, (MetricsGroup) group);
    }

    /**
     * Only runs when the config enables summary card durations. The duration row is created once
     * per child view and then reused. It is set to GONE for metrics other than speeding and phone
     * distraction, because a recycled view may still show a row from an earlier speeding card.
     */
    private void showDistractionLayout(MetricType type, View combo, MetricsGroup group) {
        if (!ConfigUtils.shouldShowSummaryCardDuration(mContext, TAG)) {
            return;
        }

        View durationLayout = setDurationLayout(combo);
        if (durationLayout == null) {
            return;
        }
        boolean show = type == MetricType.SPEEDING || type == MetricType.PHONE_DISTRACTION;
        durationLayout.setVisibility(show ? View.VISIBLE : View.GONE);

        if (!show) {
            return;
        }

        // previous week part
        {
            ImageView imageView = (ImageView) durationLayout.findViewById(R.id.previous_week_img);
            // This icon is replaced by showChangesToUser right below, so the previous week row
            // shows the same trend as the card.
            imageView.setImageResource(R.drawable.no_change);
            // setting drawable and text for the change against the previous week's metric, calculated in updateMetricsGroup
            showChangesToUser((TextView) durationLayout.findViewById(R.id.previous_week_value), imageView, group);
            ((TextView) durationLayout.findViewById(R.id.previous_week_details)).setVisibility(group.isFirstWeek() ? View.INVISIBLE : View.VISIBLE);
        }

        // current week part
        {
            ImageView imageView = (ImageView) durationLayout.findViewById(R.id.current_week_img);
            // setting drawable and text for speeding which is calculated with this weeks metric
            TextView currentWeekduration = (TextView) durationLayout.findViewById(R.id.current_week_value);
            // Bold is added to the current typeface, so the font family is kept.
            currentWeekduration.setTypeface(currentWeekduration.getTypeface(), Typeface.BOLD);
            imageView.setImageResource(type == MetricType.SPEEDING ? R.drawable.streak_speeding : R.drawable.streak_phone);
            // Picks the seconds total that matches the card: speeding seconds for SPEEDING and
            // phone motion seconds for PHONE_DISTRACTION.
            setDuration(currentWeekduration,
                    type == MetricType.SPEEDING ? currentWeekMetric.getTotalSpeedingSeconds() : currentWeekMetric.getTotalPhoneMotionSeconds());

        }
    }

    /**
     * Passes both a minutes and an hours value from Utils.getRoundedTime to one format string,
     * which decides how they are shown.
     */
    private void setDuration(TextView durationTextview, double duration) {
        long roundedMinutes = Utils.getRoundedTime(duration, false);
        long roundedHours = Utils.getRoundedTime(duration, true);
        durationTextview.setText(mContext.getString(R.string.weekly_distraction_duration_format, roundedMinutes, roundedHours));
    }

    /**
     * The tag lookup finds a duration row already added to this container, so a recycled child
     * view gets no second copy.
     */
    public View setDurationLayout(View parent) {

        ConstraintLayout container = (ConstraintLayout) parent.findViewById(R.id.constraint_layout);
        View durationLayout = container.findViewWithTag(R.layout.weekly_duration_layout);
        if (durationLayout != null) {
            return durationLayout;
        }

        // adding new view
        durationLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.weekly_duration_layout, null);
        // A width of 0 in a ConstraintLayout means match constraints, so the width comes from the
        // start and end connections below.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        durationLayout.setLayoutParams(params);
        // Every child needs an id before set.clone below, which throws RuntimeException for an id
        // of -1.
        durationLayout.setId(View.generateViewId());
        // The tag is the layout resource id, which is the key the findViewWithTag call above
        // searches for.
        durationLayout.setTag(R.layout.weekly_duration_layout);
        container.addView(durationLayout);

        View divider = parent.findViewById(R.id.divider_middle);
        View dDetails = parent.findViewById(R.id.daily_details);

        //constraint setup
        androidx.constraintlayout.widget.ConstraintSet set = new androidx.constraintlayout.widget.ConstraintSet();
        set.clone(container);

        // The clone covers every child, including the duration layout just added.

        // Divider -> Duration Current Week
        set.connect(durationLayout.getId(), 6, container.getId(), 6);
        // The side arguments are ConstraintSet constants (6 START, 7 END, 3 TOP, 4 BOTTOM). The
        // row spans the container, sits below the divider, and daily_details is moved below the
        // row so the row is inserted between them.
        set.connect(durationLayout.getId(), 7, container.getId(), 7);
        set.connect(durationLayout.getId(), 3, divider.getId(), 4);
        set.connect(dDetails.getId(), 3, durationLayout.getId(), 4);
        // enforce constraints
        set.applyTo(container);
        container.setConstraintSet(null);
        return durationLayout;
    }

    /**
     * The change is the previous week's value minus this week's, so a positive change means fewer
     * events. For example, previous 5 and current 3 give 2, shown as "2" with a down arrow.
     * Previous 3 and current 5 give -2, shown as "2" with an up arrow. For zero the number is set
     * to GONE, even if it was made visible just above.
     */
    public void showChangesToUser(TextView textView, ImageView imageView, MetricsGroup metricsGroup) {
        // on the first week there is no previous week to compare with, so the change views are hidden
        if (metricsGroup.isFirstWeek()){
            textView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
        }

        // The sign is flipped for display, so the text is always non-negative and the arrow
        // carries the direction.
        int change = metricsGroup.getDistractionChange();
        if (change > 0) {
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_trend_arrow_down));
            textView.setText(String.valueOf(change));
        } else if (change < 0) {
            textView.setText(String.valueOf(-1 * change));
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_trend_arrow_up));
        } else {
            // no change
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_change));
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the hint only when there are trips, the trip count list is longer than the minimum,
     * the last trip in the list is complete, and one of the two dialogs has not been shown yet.
     * The recording hint comes first; the label hint also needs the showTripLabelingDialog
     * resource flag. In every other case the row is GONE.
     */
    private void updateHintLabel(TextView hint) {
        boolean showHint = false;

        List<ProcessedTripSummary> summaries = summaryManager.getTripsForVisibleDate();
        if (summaries == null || summaries.size() <= 0) {
            showHint = false;
        } else {
            Date recordingHintDate = tripAdapter.getShowedRecordingDialogTime();
            Date labelHintDate = tripAdapter.getShowedLabelDialogTime();

            // Check if the trip counts list exceeds the defined minimum and the latest trip is complete
            if (tripsCounts.size() > TripListFragment.USER_LABEL_HINT_MIN_TRIP_COUNT &&
                    summaries.get(summaries.size()-1).tripState == TripState.COMPLETE &&
                    (recordingHintDate == null || labelHintDate == null)) {

                if (recordingHintDate == null) {
                    showHint = true;
                    hint.setText(R.string.trip_recording_hint);
                } else if (labelHintDate == null &&
                            mContext.getResources().getBoolean(R.bool.showTripLabelingDialog)) {
                    showHint = true;
                    hint.setText(R.string.trip_label_hint);
                }
            }
        }
        if (showHint) {
            hint.setVisibility(View.VISIBLE);
        } else {
            hint.setVisibility(View.GONE);
        }
    }

    /**
     * Fills a collapsed card: bold metric label, the week's value, and the same trend indicator as
     * the expanded view. Null groups, non-card groups and layouts without the text views are
     * ignored.
     */
    public void fillWithMetrics(View mainView, Object metric){
        if(metric == null)
            return;

        TextView distractionType = (TextView)mainView.findViewById(R.id.distraction_type);
        TextView metricChange = (TextView)mainView.findViewById(R.id.metric_change);
        TextView metricValue = (TextView)mainView.findViewById(R.id.metric_value);
        ImageView trendImg = (ImageView)mainView.findViewById(R.id.trend_icon);

        if(distractionType == null || metricChange == null || metricValue == null)
            return;

        if(!(metric instanceof MetricsGroup))
            return;

        MetricsGroup metricsGroup = (MetricsGroup) metric;

        distractionType.setText(SummaryUtils.getWeeklyMetricLabel(mContext, metricsGroup.getDistractionType()));
        distractionType.setTypeface(null, Typeface.BOLD);
        int value = metricsGroup.getFinalDistractionVal();
        // Grouping separators follow the default locale, so 1234 shows as "1,234" under an English
        // locale.
        metricValue.setText(String.format(Locale.getDefault(), "%,d", value));

        showChangesToUser(metricChange, trendImg, (MetricsGroup)metric);
    }

    /**
     * Both values are truncated to int with a cast, which rounds toward zero. For example,
     * previous 7.6 and current 3.2 give a diff of 4.4, stored as 4, and a current value of 3. On a
     * first week the previous summary is an empty TripMetric, but the stored change is never
     * shown.
     */
    private void calculateMetricData(MetricType type,
                                     TripMetric summary,
                                     TripMetric summaryPreviousWeek,
                                     boolean isFirstWeek) {
        double thisWeekVal = SummaryUtils.getMetricValue(type, summary);
        double previousWeekVal = SummaryUtils.getMetricValue(type, summaryPreviousWeek);
        double diff = previousWeekVal - thisWeekVal;

        mListMetricGroup.add(new MetricsGroup(type, (int)diff, (int)thisWeekVal, isFirstWeek));
    }

    /**
     * Positions at or past the end are ignored; when a group is removed, notifyDataSetChanged
     * redraws the list.
     */
    public void removeGroup(int position) {
        if(mListMetricGroup == null)
            return;
        if (position < mListMetricGroup.size()) {
            mListMetricGroup.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Builds seven daily values per metric, starting at the week start of the visible date. A day
     * in the daily map gives its metric value (0 if the entry is null). A missing day gives 0 if
     * it lies between registration and now, otherwise -1. For example, with no summaries, a week
     * whose first two days come before registration and last two days come after now gives
     * [-1,-1,0,0,0,-1,-1]. A day whose map key cannot be formed adds no entry at all.
     */
    private Map<MetricType, List<Integer>> calculateChartData(List<MetricType> metrics, Date registrationDate) {
        Map<MetricType, List<Integer>> map = new HashMap<>();
        DateTime[] dates = summaryManager.getEdgeDatesWeek(summaryManager.getCurrentVisibleDate());
        if (dates == null || dates.length < 2) {
            return map;
        }

        DateTime startDate = dates[0];
        // Fixed at seven to match the seven labels in daysOfWeek and the seven bars drawn.
        int numDays = 7; //hardcoding for now

        Map<Date, TripMetric> summaries = summaryManager.mDailySummaryMap;
        if(summaries == null)
            return map;
        for(int i = 0; i < numDays;++i) {
            DateTime thisDay = startDate.plusDays(i);
            Date formattedDate = SummaryManager.getFormattedDateForMap(thisDay);
            if (formattedDate == null) {
                continue;
            }
            for (MetricType type : metrics) {
                if (map.get(type) == null) { //make new
                    // The capacity is only a size hint; the lists still start empty and grow one
                    // day at a time.
                    map.put(type, new ArrayList<Integer>(numDays));
                }

                List<Integer> listEvents = map.get(type);

                if (summaries.containsKey(formattedDate)) {
                    TripMetric summary = summaries.get(formattedDate);
                    int events = (summary == null? 0 : eventsForDay(type, summary));
                    listEvents.add(events);
                } else {
                    // -1 means we have no data for a day, either that day is in the future
                    // or that day is before the registration date
                    listEvents.add(!thisDay.isBefore(new DateTime(registrationDate)) &&
                                            !thisDay.isAfterNow() ? 0 : -1);
                }
            }
        }

        return map;
    }

    /**
     * Truncates the daily metric value to an int for the bar height.
     */
    public int eventsForDay(MetricType type, TripMetric dailySummary) {
        return (int)SummaryUtils.getMetricValue(type, dailySummary);
    }

    /**
     * The mode lives in the TripAdapter; notifyDataSetChanged makes every trip row bind again with
     * it.
     */
    public void toggleEditMode(boolean isBulkEdit){
        tripAdapter.setBulkEdit(isBulkEdit);
        notifyDataSetChanged();
    }

    public void bulkEdit(androidx.appcompat.view.ActionMode actionMode){
        tripAdapter.bulkEditClicked(actionMode);
    }

    public void setTripAdapter(TripAdapter tripAdapter) {
        this.tripAdapter = tripAdapter;
    }

    /**
     * The group position is stored in the chart's tag because the listeners are created only once,
     * in initializeChart. Reading the tag lets them use whichever group the recycled chart now
     * shows. A chart that already has data is emptied and refilled through updateChart, which
     * keeps its settings and listener; a new chart goes through initializeChart.
     */
    public void setChartData(View parent, int week) {

        BarChart chart = (BarChart) parent.findViewById(R.id.chart);
        // The group position currently bound to this chart, read by the highlight listener.
        chart.setTag(R.id.chart, week);
        // A chart counts as populated once a previous bind has given it at least one data set.
        boolean previouslyPopulated = (chart.getBarData() != null) && (chart.getBarData().getDataSetCount() > 0);

        // ensure nav links are hidden at this point, will be shown correctly in initializeChart() (via highlightLatestBarData) if necessary
        updateDailyNavigationLink(parent, -1);

        if (previouslyPopulated) {
            // ensure chart is unpopulated - programmatic highlighting will populate only once!
            clearChartData(chart);
        }

        MetricsGroup metricsGroup = ((MetricsGroup) getGroup(week));
        MetricType metricType = metricsGroup.getDistractionType();
        List<Integer> eventsPerDay = metricEventsCount.get(metricType);

        // If the metric has no daily values, the chart is left empty and the navigation link stays
        // hidden.
        if (eventsPerDay == null || eventsPerDay.isEmpty()) {
            return;
        }

        // TODO FIXME: if these params are critical to our UX they need to be applied on each load; otherwise it might be better to do this ONCE during view setup
        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.setEnabled(false);
        axisLeft.setAxisMinimum(0.0f);
        // max is the highest daily value plus 2, e.g. a peak of 5 gives 7, and the axis range then becomes 7
        // because the minimum is 0. A week of only -1 days gives 1.
        float max = Collections.max(eventsPerDay) + 2;
        axisLeft.setAxisMaximum(max);

        if (previouslyPopulated) {
            updateChart(parent, chart, metricsGroup, eventsPerDay);
        } else {
            initializeChart(week, parent, chart, metricsGroup, eventsPerDay);
        }
    }

    /**
     * Empties the first data set in place, so updateChart can add new entries to the same data
     * object.
     */
    private void clearChartData(BarChart chart) {
        BarDataSet data  = (BarDataSet) chart.getBarData().getDataSetByIndex(0);
        data.getValues().clear();
        data.notifyDataSetChanged();

        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Adds one entry per label, taking eventsPerDay values 0 to 6 as bar heights, then highlights
     * the latest day with data unless direct navigation is on.
     */
    private void updateChart(View parent, BarChart chart, MetricsGroup metricsGroup, List<Integer> eventsPerDay) {
        // update existing chart

        BarDataSet data  = (BarDataSet) chart.getBarData().getDataSetByIndex(0);
        for (int i = 0; i < daysOfWeek.length; i++) {
            BarEntry entry = new BarEntry(i, eventsPerDay.get(i));
            data.addEntry(entry);
        }

        // highlight the latest day with data
        if (! isDirectChartNavigationEnabled) {
            highlightLatestBarData(parent, chart, eventsPerDay);
        }
        chart.notifyDataSetChanged();

        // -1 marks a day without data, which gets no value label
        chart.getBarData().setValueFormatter((value, entry, dataSetIndex, viewPortHandler) ->
                value == -1 ? "" : String.valueOf((int) value));
        chart.invalidate();
    }

    /**
     * One-time setup of axes, labels, colours and the selection listener. The position argument is
     * not used; the listeners read the group from the chart tag.
     */
    private void initializeChart(final int position, final View parent, final BarChart chart, final MetricsGroup metricsGroup, List<Integer> eventsPerDay) {
        // create new chart

        chart.setDrawGridBackground(false);
        chart.getDescription().setEnabled(false);
        chart.setScaleEnabled(false);
        chart.setExtraBottomOffset(15);

        //Legends not needed
        chart.getLegend().setEnabled(false);

        //Disabling right Axis
        YAxis axisRight = chart.getAxisRight();
        axisRight.setEnabled(false);

        //x-Axis Settings
        XAxis xAxis = chart.getXAxis();


        xAxis.setTextSize(14.0f); // text size
        xAxis.setTextColor(ContextCompat.getColor(mContext, R.color.dw_body_text));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Each x value is a bar index from 0 to 6, so it maps directly to a day letter.
        xAxis.setValueFormatter((value, axis) -> daysOfWeek[(int) value]);

        ArrayList<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < daysOfWeek.length; i++) {
            BarEntry entry = new BarEntry(i, eventsPerDay.get(i));
            entries.add(entry);
        }

        BarDataSet dataSet = new BarDataSet(entries, "");
        dataSet.setDrawValues(true);
        dataSet.setDrawIcons(false);

        // note - long press & direct chart navigation are mutually exclusive, to avoid complicated logic dealing with overridden highlighting behaviour
        if (isDirectChartNavigationEnabled) {
            dataSet.setHighLightColor(ContextCompat.getColor(mContext, R.color.summary_highlight_color));
            // An alpha of 0 makes a tapped bar look unchanged in direct navigation mode, which
            // fits that mode having no selection.
            dataSet.setHighLightAlpha(0);
        }
        chart.setData(createBarData(dataSet, metricsGroup.getDistractionType()));
        final com.github.mikephil.charting.listener.OnChartValueSelectedListener bottomChartHighlighter = new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if(e == null) {
                    return;
                }
                // Only bars with a positive value can be selected. Bars with 0 or -1 restore the
                // stored highlight of this group, so the selection never moves to an empty day.
                if (e.getY() > 0) {
                    groupHighlightMap.put((Integer) chart.getTag(R.id.chart), h);
                    updateDailyNavigationLink(parent, (int) e.getX());
                } else {
                    // if user chooses a bar with no data - maintain current highlighting
                    chart.highlightValue(groupHighlightMap.get((Integer) chart.getTag(R.id.chart)));
                }
            }
            @Override
            public void onNothingSelected() {
                // disallow unhighlighting
                chart.highlightValue(groupHighlightMap.get((Integer) chart.getTag(R.id.chart)));
            }
        };

        final com.github.mikephil.charting.listener.OnChartValueSelectedListener directChartNavigationListener = new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if(e == null) {
                    return;
                }
                if (e.getY() > 0) {
                    // The bar index is used directly as the index into tripsCounts.
                    TripDateCount tdc = tripsCounts.get((int) e.getX());
                    navigationHandler.navigateToDay(tdc.dateTime());
                }  // no navigation for no data day
            }
            @Override
            public void onNothingSelected() {
                // no-op
            }
        };

        // Turned off so dragging over the chart cannot move the highlight.
        chart.setHighlightPerDragEnabled(false);
        chart.setOnChartValueSelectedListener( (! isDirectChartNavigationEnabled) ? bottomChartHighlighter : directChartNavigationListener);
        if (! isDirectChartNavigationEnabled) {
            highlightLatestBarData(parent, chart, eventsPerDay);
        }
    }

    // select the most recent day that has data and display the appropriate link
    // also used to un-highlight a bar and hide nav link if we have no data for any day this week
    private void highlightLatestBarData(View parent, BarChart chart, List<Integer> eventsPerDay) {
        // Scans from the last day back. For example, [0,3,-1,2,0,-1,-1] highlights index 3 and
        // shows its link; a week with no positive value hides the link.
        for (int i=eventsPerDay.size()-1; i>=0; i--) {
            if (eventsPerDay.get(i) != null && eventsPerDay.get(i) > 0) {
                chart.highlightValue(i, 0);
                updateDailyNavigationLink(parent, i);
                return;
            }
        }
        updateDailyNavigationLink(parent, -1);
    }

    // shows the link to the selected day's trips, or hides it for -1 or direct chart navigation
    private void updateDailyNavigationLink(View parent, int dayIndex) {
        TextView navigationLink = (TextView) parent.findViewById(R.id.navigation_link);
        View navDivider = parent.findViewById(R.id.nav_divider);
        if (navigationLink == null || navDivider == null) {
            return;
        }

        // The link is shown only in highlight mode and only for a real day index; -1 or direct
        // navigation hides the link and its divider.
        if (!isDirectChartNavigationEnabled && dayIndex != -1) {
            navigationLink.setVisibility(View.VISIBLE);
            navDivider.setVisibility(View.VISIBLE);
            final TripDateCount tdc = tripsCounts.get(dayIndex);
            int tripCount = tdc.tripCount();
            // The plural form is picked from the trip count, so one trip and several trips get
            // different wording.
            String tripsText = mContext.getResources()
                    .getQuantityString(R.plurals.metric_card_number_of_trips, tripCount, tripCount);
            navigationLink.setText(mContext.getResources()
                    .getString(R.string.expandable_list_metric_nav_text, tripsText, tdc.dateTimeAsDayString()));
            // tdc is captured, so the link opens the day that was selected when the link was
            // built.
            navigationLink.setOnClickListener(v -> navigationHandler.navigateToDay(tdc.dateTime()));
            return;
        }
        navigationLink.setVisibility(View.GONE);
        navDivider.setVisibility(View.GONE);
    }

    /**
     * Wraps the single data set with the mode's colour and the body text style for value labels,
     * and hides the label of -1 values, as updateChart does.
     */
    public com.github.mikephil.charting.data.BarData createBarData(BarDataSet dataSet, MetricType type) {
        int color = isDirectChartNavigationEnabled ? R.color.light_navy : R.color.metric_color;

        int colorToSet = ContextCompat.getColor(mContext, color);
        dataSet.setColor(colorToSet);
        List<com.github.mikephil.charting.interfaces.datasets.IBarDataSet> iBarDataSets = new ArrayList<>();
        iBarDataSets.add(dataSet);
        com.github.mikephil.charting.data.BarData barData = new com.github.mikephil.charting.data.BarData(iBarDataSets);

        for(Object set : barData.getDataSets()){
            ((BaseDataSet) set).setValueTextSize(14.0f); // text size
        }

        int valueTextColor = ContextCompat.getColor(mContext,R.color.dw_body_text);
        for(Object item : barData.getDataSets()){
            BaseDataSet baseSet = (BaseDataSet) item;
            baseSet.setValueTextColor(valueTextColor);
        }

        // -1 marks a day without data, which gets no value label
        barData.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) ->
                value == -1 ? "" : String.valueOf((int) value));

        return barData;
    }

    /**
     * Implemented by the host. showMetricInfoDialog is called from a card's help text, and
     * navigateToDay from the navigation link or, in direct mode, from a bar tap.
     */
    public interface NavigationHandler {

        void showMetricInfoDialog(MetricType type);

        void navigateToDay(DateTime dateTime);
    }

    /**
     * Row types returned by getGroupType; they must stay 0 to INT_COUNT minus one.
     */
    public static final int TYPE_CARD = 0;
    public static final int TYPE_TRIP = 1;
    public static final int TYPE_HINT = 2;
    private static final int INT_COUNT = 3;

}
