/*
 * Shows a driver's daily or weekly summary above a trip list, with date navigation through arrow
 * buttons, a calendar, and day/week radio buttons. The shared state lives in the application's
 * SummaryManager: the current mode (DAY or WEEK), the visible date, and the daily and weekly
 * metric maps. Each navigation path changes that state and then calls refreshUI, which redraws the
 * metric card, arrows, date label, bulk-edit icon and zero-trips label. Day mode shows the
 * inherited trip list; week mode hides it and shows an expandable list headed by a weekly card.
 * Bulk-edit actions go to the expandable list's adapter or to the inherited adapter, depending on
 * the mode and on whether the weekly trip list is enabled.
 */
package com.talvario.drivewell.app;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.MetricsExpandableListAdapter;
import com.talvario.drivewell.adapters.SummaryMetricAdapter;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.api.pojo.TripMetric;
import com.talvario.drivewell.interfaces.RequestViewUpdates;
import com.talvario.drivewell.managers.DurationModelType;
import com.talvario.drivewell.managers.MetricType;
import com.talvario.drivewell.managers.SummaryManager;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.SummaryUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripList;

import app.helpers.Helpers;

import com.squareup.otto.Subscribe;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.base.BaseDateTime;

public class SummaryTripListFragment extends TripListFragment
        implements MetricsExpandableListAdapter.NavigationHandler, RequestViewUpdates,
        ExpandableListView.OnGroupClickListener{

    public static final String TAG = "SummaryTripListFragment";

    /**
     * True from onActivityCreated or onResume until onPause; onDataChanged drops manager callbacks
     * while it is false, because the views cannot be updated then.
     */
    public boolean mIsForeground = false;
    public TextView dateLabel, dayLabel;
    public ImageView dayBeforeButton, dayAfterButton;
    public SummaryManager mSummaryManager;
    public CalendarView mCalendarView;
    public ImageView mCalendarIcon;
    public SummaryMetricAdapter adapter;
    /**
     * Read once from config; chooses whether the breakdown fills the two duration rows or the
     * total-events row.
     */
    public boolean isDurationEnabled = false;
    public TextView zeroTripsLabel;
    public View zeroTripsView;
    public ExpandableListView mExpandableListView;
    public MetricsExpandableListAdapter mMetricsExpandableListAdapter;
    public View mWeeklySummaryCard;
    /**
     * Chooses which description key showMetricInfoDialog resolves for the speeding metric.
     */
    public boolean showSpeedingPopupWithoutSpeedLimit;

    public ImageView eventBreakdownToggle;
    public View eventBreakdownContainer;
    public RadioButton mRadioButtonDay, mRadioButtonWeek;
    /**
     * Non-null only when the weekly trip list is enabled; toggleZeroTripTextView keeps it a mirror
     * of zeroTripsLabel.
     */
    private TextView weeklyZeroTripsLabel;


    public static SummaryTripListFragment newInstance(){
        return new SummaryTripListFragment();
    }

    public SummaryTripListFragment() {
        mShowMenuEditTrips = true;
    }

    public DurationModelType defaultSummarySegment = DurationModelType.DAY;
    public boolean switchedWeeks = false; // Used for keeping last date on Day mode in sync when switching from week to day
    /**
     * Set from the hide-events-metric config; when true, both metric grids use exactly three
     * columns instead of the resource maximum.
     */
    public boolean shouldShowThreeMetrics = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView summaryTitle = (TextView) mFragmentView.findViewById(R.id.daily_summary_card_title);
        summaryTitle.setTypeface(summaryTitle.getTypeface(), Typeface.BOLD);

        dayBeforeButton = mActivity.findViewById(R.id.nav_day_before);
        dayAfterButton = mActivity.findViewById(R.id.nav_day_after);
        dateLabel = mActivity.findViewById(R.id.date_label);
        dayLabel = mActivity.findViewById(R.id.day_label);

        isDurationEnabled = ConfigUtils.shouldShowSummaryCardDuration(mActivity, TAG);
        shouldShowThreeMetrics = ConfigUtils.shouldHideEventsMetric(mActivity, TAG);
        // Inflating with mListView as the parent but attachToRoot false gives the footer the right
        // layout params without attaching it yet; it is attached only when the list exists.
        zeroTripsView = getLayoutInflater().inflate(R.layout.zero_trip_message, mListView, false);
        zeroTripsLabel = zeroTripsView.findViewById(R.id.daily_summary_zero_trips_label);

        if (mListView != null) {
            mListView.addFooterView(zeroTripsView);
        }

        dayLabel.setTypeface(dayLabel.getTypeface(), Typeface.BOLD);
        dateLabel.setTypeface(dateLabel.getTypeface(), Typeface.BOLD);

        ViewGroup summaryView = (ViewGroup)mActivity.findViewById(R.id.summary_view);
        summaryView.setVisibility(View.VISIBLE);

        dayAfterButton.setOnClickListener(v -> changeCurrentDate(1));
        dayBeforeButton.setOnClickListener(v -> changeCurrentDate(-1));

        // The manager comes from the application, so its mode and visible date outlive this
        // fragment; subscribing makes it call onDataChanged.
        mSummaryManager = ((DwApplication) mActivity.getApplication()).getSummaryManager();
        mSummaryManager.subscribeToUiUpdates(this);
        // Order matters: initSummaryCard creates the metric adapter that setupWeeklySummaryCard
        // later reuses, and the calendar must be found before its listeners are set. mIsForeground
        // is set last, so callbacks that arrive during setup are ignored.
        initSummaryCard();
        setupSummaryView();
        initCalendar();
        handleCalendarDateEvents();
        handleCalendarIconClicks();
        initRadioButtons();
        inflateSummaryDetailsCards();

        mIsForeground = true;

        showSpeedingPopupWithoutSpeedLimit = ConfigUtils.shouldShowSpeedingPopupWithoutSpeedLimit(mActivity);
    }

    public void inflateSummaryDetailsCards() {
        // The weekly card is added as a header before setAdapter. When the weekly trip list is
        // enabled, the days' trips are listed through a TripAdapter inside the expandable adapter,
        // with a footer that shows the zero-trips text.
        mExpandableListView = mFragmentView.findViewById(R.id.weekly_summary_metrics_list);
        enableBottomPadding();
        mMetricsExpandableListAdapter = new MetricsExpandableListAdapter(mActivity, mSummaryManager, mActivity.mProfile);
        mExpandableListView.setOnGroupClickListener(this);
        mMetricsExpandableListAdapter.setDailyNavigationHandler(this);
        mWeeklySummaryCard = getLayoutInflater().inflate(R.layout.weekly_summary_card, null);
        setupWeeklySummaryCard();
        mExpandableListView.addHeaderView(mWeeklySummaryCard);
        mExpandableListView.setAdapter(mMetricsExpandableListAdapter);
        if(mSummaryManager.isWeeklyTripListEnabled()) {
            TripAdapter daysTripAdapter = new TripAdapter(mActivity);
            mMetricsExpandableListAdapter.setTripAdapter(daysTripAdapter);
            // A separate zero-trips view is added here; toggleZeroTripTextView copies the daily
            // label's text and visibility to it.
            View weeklyZeroTripsView = getLayoutInflater().inflate(R.layout.zero_trip_message, mExpandableListView, false);
            weeklyZeroTripsLabel = weeklyZeroTripsView.findViewById(R.id.daily_summary_zero_trips_label);
            mExpandableListView.addFooterView(weeklyZeroTripsView);
        }
    }

    public void enableBottomPadding() {
        // Padding is added only when no weekly trip footer exists. clipToPadding false lets rows
        // scroll into the padded area instead of being cut off at it.
        if(!mSummaryManager.isWeeklyTripListEnabled()) {
            mExpandableListView.setClipToPadding(false);
            mExpandableListView.setPadding(0,0,0,
                    mActivity.getResources().getDimensionPixelSize(R.dimen.trip_list_spacing));
        }
    }

    public SummaryMetricAdapter getSummaryMetricsAdapter(List<Integer> summaryMetricsToDisplay) {
        return new SummaryMetricAdapter(summaryMetricsToDisplay);
    }

    public void initSummaryCard(){
        List<Integer> summaryMetricsToDisplay = getSummaryMetrics();

        // Example: with four configured metrics and a resource maximum of 3, the grid gets 3
        // columns and wraps the fourth metric onto a second row. With two metrics and a maximum of
        // 4, min() gives 2 columns, so the two cells fill the row.
        int numColumns = shouldShowThreeMetrics ? 3 :
                mActivity.getResources().getInteger(R.integer.max_daily_summary_metrics);

        numColumns = Math.min(summaryMetricsToDisplay.size(), numColumns);

        RecyclerView metricsRecycler = summaryCard.findViewById(R.id.metrics_recycler);
        GridLayoutManager gridLayoutManager =
                new GridLayoutManager(summaryCard.getContext(), numColumns);
        metricsRecycler.setLayoutManager(gridLayoutManager);
        adapter = getSummaryMetricsAdapter(summaryMetricsToDisplay);
        metricsRecycler.setAdapter(adapter);
    }

    private void setupWeeklySummaryCard() {

        List<Integer> summaryMetricsToDisplay = getSummaryMetrics();

        int numColumns = shouldShowThreeMetrics ? 3 :
                mActivity.getResources().getInteger(R.integer.max_daily_summary_metrics);

        numColumns = Math.min(summaryMetricsToDisplay.size(), numColumns);

        RecyclerView metricsRecycler = mWeeklySummaryCard.findViewById(R.id.metrics_recycler);
        GridLayoutManager gridLayoutManager =
                new GridLayoutManager(mWeeklySummaryCard.getContext(), numColumns);
        metricsRecycler.setLayoutManager(gridLayoutManager);
        // The adapter from initSummaryCard is reused, so the daily and weekly grids share one
        // SummaryMetricAdapter. Each setMetrics call, from either the daily or the weekly path,
        // shows in both grids.
        if (adapter == null) {
            adapter = getSummaryMetricsAdapter(summaryMetricsToDisplay);
        }

        metricsRecycler.setAdapter(adapter);
    }

    private List<Integer> getSummaryMetrics() {

        // Reads the metric ids from the remote config. A null or empty result falls back to the
        // resource array, copied into a new mutable list.
        List<Integer> summaryMetricsToDisplay = ConfigUtils.getSingleKeyList(mActivity,
                Integer.class,
                R.string.mobile_config_key_daily_summary_metrics,
                R.string.mobile_config_sub_key_displayed_metrics);

        if (summaryMetricsToDisplay == null || summaryMetricsToDisplay.isEmpty()) {
            summaryMetricsToDisplay = new ArrayList<>();
            for (int metric : mActivity.getResources()
                    .getIntArray(R.array.default_daily_summary_display_metrics)) {
                summaryMetricsToDisplay.add(metric);
            }
        }

        return summaryMetricsToDisplay;
    }


    private void initCalendar() {
        mCalendarView = mFragmentView.findViewById(R.id.calendar_view);
        // The calendar starts hidden; toggleCalendarVisibility is its only show/hide path.
        mCalendarView.setVisibility(View.GONE);
        mCalendarIcon = mFragmentView.findViewById(R.id.calendar_icon);
    }

    private void handleCalendarDateEvents() {
        // When summaries are disabled, no date range or listener is set on the calendar.
        if (((DwApplication) mActivity.getApplication()).enabledSummaries()) {
            if (mCalendarView != null) {
                BaseDateTime firstDate = mSummaryManager.getFirstSummaryDate();
                // Limits picks to the range from the first summary date through now, so a calendar
                // pick never lands before the data or in the future.
                mCalendarView.setMinDate(firstDate.getMillis());
                mCalendarView.setMaxDate(new DateTime().getMillis());

                mCalendarView.setOnDateChangeListener((view, year, month, day) -> {
                    // CalendarView months are 0-based and Joda months are 1-based, so a March pick
                    // (2) becomes 3. The time of day does not matter, because visible-date checks
                    // here use DateTimeComparator.getDateOnlyInstance(), which ignores time.
                    DateTime dt = new DateTime(year, month + 1, day, 1, 1);
                    // The calendar is hidden before the jump, so each pick closes it.
                    toggleCalendarVisibility();
                    jumpDateTo(dt);
                });
            }
        }
    }

    private void handleCalendarIconClicks() {
        // When either view is missing, the error is logged and the icon gets no click listener, so
        // the calendar cannot be opened.
        if (mCalendarIcon == null || mCalendarView == null) {
            String errorMsg = "Please connect a button to toggle the calendar feature.";
            CLog.e(TAG, errorMsg, null);
            return;
        }

        mCalendarIcon.setOnClickListener(v -> toggleCalendarVisibility());
    }

    @Override
    public void toggleListViewVisibility(boolean wasSyncFromSettings) {
        super.toggleListViewVisibility(wasSyncFromSettings);
        // After the base class runs, this line forces the day trip list to be hidden in every mode
        // other than DAY, whatever the base class chose.
        mListView.setVisibility(!(mSummaryManager.getCurrentModelType() == DurationModelType.DAY) ? View.GONE : View.VISIBLE);
    }

    private void changeCurrentDate(int changeInDays) {
        // Any bulk-edit action mode is finished first, so a selection made for one date is not
        // carried over to another date.
        exitBulkModeIfActive();
        // The manager decides what a step of ±1 means for the current mode. The calendar is then
        // synced so that it opens on the new date.
        mSummaryManager.updateVisibleDate(changeInDays);
        mCalendarView.setDate(mSummaryManager.getCurrentVisibleDate().getMillis());
        if (mSummaryManager.getCurrentModelType() == DurationModelType.WEEK) {
            // Marks that the visible week changed while in week mode; updateModelFor uses this
            // flag to show that week's last day on return to day mode.
            switchedWeeks = true;
        }

        refreshUI();
    }

    private void checkNavigationButtons() {
        // Each arrow is both disabled and given a disabled drawable, so its look matches whether
        // it can be tapped.
        boolean canMoveForward = canMoveForward();
        boolean canMoveBackward = canMoveBackward();
        dayAfterButton.setEnabled(canMoveForward);
        dayBeforeButton.setEnabled(canMoveBackward);

        dayAfterButton.setImageResource(canMoveForward ?
                R.drawable.nav_day_after : R.drawable.nav_day_after_disabled);
        dayBeforeButton.setImageResource(canMoveBackward ?
                R.drawable.nav_day_before : R.drawable.nav_day_before_disabled);
    }

    private boolean canMoveForward() {
        switch(mSummaryManager.getCurrentModelType()) {
            case DAY: return canMoveForwardDayHelper();
            case WEEK:
                // Index 0 of the week edges is the first day of the week. Adding 7 days gives the
                // first day of the next week, and forward is allowed only if that day is today or
                // earlier, compared by date alone. Example: if the next week starts tomorrow,
                // compare returns a positive value and the arrow is disabled; if it starts today,
                // compare returns 0 and the arrow is enabled.
                DateTime[] weekDates = mSummaryManager.getEdgesOfWeek();
                DateTime weekPlusOne = weekDates[0].plusDays(7);

                return DateTimeComparator.getDateOnlyInstance().compare(weekPlusOne, new DateTime()) <= 0;
            default: break;
        }

        return false;
    }

    private boolean canMoveBackward() {
        DateTime firstTrip = mSummaryManager.getFirstSummaryDate();
        DateTime[] weekDates;
        switch(mSummaryManager.getCurrentModelType()) {
            case DAY:
                // In day mode, back is disabled only when the visible date equals the first
                // summary date. This relies on the calendar's minimum date and on
                // resetDateOnChangeIfUnavailable keeping the date from going earlier.
                return DateTimeComparator.getDateOnlyInstance().compare(mSummaryManager.getCurrentVisibleDate(), firstTrip) != 0;
            case WEEK:
                weekDates = mSummaryManager.getEdgesOfWeek();
                // Index 1 is the last day of the visible week. Going back is allowed when the last
                // day of the previous week falls on or after the first summary date, so a previous
                // week that only partly overlaps the data can still be reached.
                DateTime weekMinusOne = weekDates[1].minusDays(7);

                return DateTimeComparator.getDateOnlyInstance().compare(weekMinusOne, firstTrip) >= 0;
            default: break;
        }

        return false;
    }

    private boolean canMoveForwardDayHelper() {
        // Forward in day mode is blocked only when the visible date is today, compared by date
        // alone.
        return DateTimeComparator.getDateOnlyInstance().compare(mSummaryManager.getCurrentVisibleDate(), new DateTime()) != 0;
    }

    public void logSummaryAnalytics(DurationModelType modelType) {
        // Called from the radio buttons' click listeners, not from the checked-change listener, so
        // setChecked calls made in code (resetRadioButtonState, navigateToDay) log nothing.
        AppAnalyticsScreenDw analyticsScreen = (modelType == DurationModelType.DAY) ? AppAnalyticsScreenDw.VIEW_DAILY_SUMMARY : AppAnalyticsScreenDw.VIEW_WEEKLY_SUMMARY;
        analyticsLogger.logAnalytics(analyticsScreen, true);
    }

    private void jumpDateTo(DateTime requestedDate) {
        exitBulkModeIfActive();

        // switchedWeeks is set only for a jump in week mode to a different metric week; a jump
        // within the same week leaves the flag as it was.
        if (mSummaryManager.getCurrentModelType() == DurationModelType.WEEK) {
            if (!mSummaryManager.isSameMetricWeek(mSummaryManager.getCurrentVisibleDate(), requestedDate)) {
                switchedWeeks = true;
            }
        }

        mSummaryManager.updateVisibleDate(requestedDate);
        refreshUI();
    }

    private void toggleCalendarVisibility() {
        // When the calendar opens it is reset to the manager's visible date, which the arrows or
        // the radio buttons may have changed while it was hidden.
        final boolean shouldHide = mCalendarView.getVisibility() == View.VISIBLE;

        if (shouldHide) {
            mCalendarView.setVisibility(View.GONE);
        } else {
            mCalendarView.setVisibility(View.VISIBLE);
            mCalendarView.setDate(mSummaryManager.getCurrentVisibleDate().getMillis());
        }

        // The icon is swapped only when the resource flag enables it. The state is read back from
        // the view after the change, so the icon always matches what is shown.
        if (getResources().getBoolean(R.bool.enableToggleCalendarIcon)) {
            final boolean isCalendarVisible = mCalendarView.getVisibility() == View.VISIBLE;
            mCalendarIcon.setImageResource(isCalendarVisible ? R.drawable.ic_calendar_expanded : R.drawable.ic_calendar_collapsed);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsForeground = true;

        // setChecked fires the RadioGroup listener only if the checked button actually changes.
        // The refreshUI call after it covers the usual case where the buttons already match the
        // manager.
        resetRadioButtonState();
        refreshUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsForeground = false;
    }

    public void initRadioButtons() {
        RadioGroup rg = mFragmentView.findViewById(R.id.radio_group_days);
        mRadioButtonDay = mFragmentView.findViewById(R.id.day_radio_button);
        mRadioButtonWeek = mFragmentView.findViewById(R.id.week_radio_button);
        // When either button is missing, no listeners are attached and the mode can only change
        // through navigateToDay or saved manager state.
        if (mRadioButtonDay == null || mRadioButtonWeek == null) {
            return;
        }

        // The day button is checked first. The listener switches the manager's mode and redraws,
        // and any action mode is finished so a bulk edit never spans both modes.
        rg.setOnCheckedChangeListener((group, checkedId) -> {
                exitBulkModeIfActive();

                if (mRadioButtonDay.isChecked()) {
                    updateModelFor(DurationModelType.DAY);
                    refreshUI();
                } else if (mRadioButtonWeek.isChecked()) {
                    updateModelFor(DurationModelType.WEEK);
                    exitBulkModeIfActive(); // Just in case.
                    refreshUI();
                }
        });

        mRadioButtonDay.setOnClickListener(v -> logSummaryAnalytics(DurationModelType.DAY));
        mRadioButtonWeek.setOnClickListener(v -> logSummaryAnalytics(DurationModelType.WEEK));
    }

    // After user manually changed back to Day from Week, show the last day of the visible week
    private void showLastDayOfWeek() {
        // Index 1 of the week edges is the week's last day, which becomes the visible date.
        DateTime[] dates = mSummaryManager.getEdgesOfWeek();
        mSummaryManager.updateVisibleDate(dates[1]);
    }

    public void updateModelFor(DurationModelType modelType) {
        // The two lists are shown in opposite modes: the flat trip list in DAY, the expandable
        // weekly list in WEEK.
        mListView.setVisibility(modelType != DurationModelType.DAY ? View.GONE : View.VISIBLE);

        // The mode is set before the switchedWeeks check and before the clamp, because
        // resetDateOnChangeIfUnavailable acts only when the manager already reports DAY.
        mSummaryManager.setCurrentModelType(modelType);

        // The flag is cleared only on a switch to DAY. Switching to WEEK again leaves it set, so
        // the last-day jump still happens on the next return to DAY.
        if (switchedWeeks) {
            if (modelType == DurationModelType.DAY) {
                switchedWeeks = false;
                showLastDayOfWeek();
            }
        }

        // The clamp runs after showLastDayOfWeek because the last day of the current week can be
        // after today. Example: if that week ends three days from now, the day view opens on today
        // instead.
        resetDateOnChangeIfUnavailable();
        updateDateLabel();

        boolean showWeekList = modelType == DurationModelType.WEEK;
        mExpandableListView.setVisibility(showWeekList ? View.VISIBLE : View.GONE);
    }

    /**
     * Handle case when the user switches to a mode that doesn't have data on the currently selected date
     * by setting the switched date to the most meaningful value.
     *  - Day mode -> date clamped between the first summary date and today
     */
    private void resetDateOnChangeIfUnavailable() {
        if (mSummaryManager.getCurrentModelType() == DurationModelType.DAY) {

            DateTime currentDate = mSummaryManager.getCurrentVisibleDate();
            // Despite its name, this holds the first summary date, which is the lower bound of the
            // clamp.
            DateTime weekStartsWith = mSummaryManager.getFirstSummaryDate();

            DateTime defaultDate;

            // 1. Check for being before the first summary date
            if (DateTimeComparator.getDateOnlyInstance().compare(currentDate, weekStartsWith) < 0) {
                defaultDate = weekStartsWith;
            } else {
                defaultDate = currentDate;
            }

            // 2. Check for being after current day
            if (DateTimeComparator.getDateOnlyInstance().compare(defaultDate, new DateTime()) > 0) {
                defaultDate = new DateTime();
            }

            mSummaryManager.updateVisibleDate(defaultDate);
        }
    }

    @Override
    public void enableEditMode(boolean enable) {
        // The weekly list's adapter handles edits only in week mode with the weekly trip list
        // enabled; every other case uses the inherited day-list adapter. onBulkEdit below routes
        // the same way.
        if(mSummaryManager.isWeeklyTripListEnabled() && mSummaryManager.getCurrentModelType() == DurationModelType.WEEK){
            mMetricsExpandableListAdapter.toggleEditMode(enable);
        } else{
            super.mAdapter.setBulkEdit(enable);
        }
    }

    @Override
    public void onBulkEdit(ActionMode mode) {
        if(mSummaryManager.isWeeklyTripListEnabled() && mSummaryManager.getCurrentModelType() == DurationModelType.WEEK){
            mMetricsExpandableListAdapter.bulkEdit(mode);
        } else {
            super.mAdapter.bulkEditClicked(mode);
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onDataChanged() {
        if (mActivity == null) {
            return;
        }

        // fragment is backgrounded -> return since UI updates can't happen
        if (!mIsForeground) return;

        // refreshUI is wrapped in a Completable that runs on the Android main thread, so a
        // callback from any thread updates views on the UI thread. The Disposable is not kept, and
        // errors are logged instead of thrown.
        Completable cb = Completable.fromRunnable(this::refreshUI);

        cb.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                () -> {},
                e -> {
                    CLog.e(TAG, "Unable to update UI on callback from summary handler", null);
                }
        );
    }

    @Override
    @Subscribe
    public void onTripListChanged(TripList tripList) {
        // The base class handles the list first, then the manager rebuilds its summaries, and only
        // then does refreshUI read the maps, so the card never shows data older than the list.
        super.onTripListChanged(tripList);
        mSummaryManager.onTripListChanged(tripList);
        refreshUI();
    }

    public void refreshUI() {
        // The card is redrawn first. The filtered trip count (0 when the activity is gone) then
        // drives both the bulk-edit icon and the zero-trips text.
        updateSummaryCardWithSummary(mSummaryManager.getCurrentVisibleDate());

        int tripCount = 0;
        if (mActivity != null) {
            tripCount = mActivity.updateTripAdapterWithFilteredList();
        }
        checkNavigationButtons();
        updateDateLabel();
        toggleBulkEditButton(tripCount);
        toggleZeroTripTextView(tripCount);
    }

    /**
     * Update the toolbar.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Without a menu icon or an activity there is nothing to toggle; otherwise the adapter's
        // filtered count is recomputed so the icon reflects the current trips.
        if (mBulkEditIcon == null || mActivity == null) {
            return;
        }

        int tripCount = mActivity.updateTripAdapterWithFilteredList();

        toggleBulkEditButton(tripCount);
    }

    /***
     * Toggles zero trip label for weekly and daily (regular) summary views
     * Shows text for weeks when trip availability is unknown (before trips came in) in
     * ALL boundary week scenarios
     * Shows text for days when trip availability is unknown in SOME day scenarios
     * Given current summary date is before trip entry date
     * @param tripCount number of trips shown for the visible date
     */
    private void toggleZeroTripTextView(int tripCount) {
        // If full week not data bearing but falls within bounds of start/end dates
        if(mSummaryManager.getCurrentModelType() == DurationModelType.WEEK && mSummaryManager.isBoundaryWeek()) {
            zeroTripsLabel.setText(R.string.weekly_summary_date_range_hint_text);
            zeroTripsLabel.setVisibility(View.VISIBLE);
        } else if(mSummaryManager.isBeforeTripVisibleDate(mSummaryManager.getCurrentVisibleDate()) &&
                (mSummaryManager.getCurrentModelType() == DurationModelType.DAY ||
                        (mSummaryManager.getCurrentModelType() == DurationModelType.WEEK && tripCount == 0))) {
            // Visible date is before the date of the first trip
            zeroTripsLabel.setText(R.string.summary_no_trips);
            zeroTripsLabel.setVisibility(View.VISIBLE);
        } else {
            // In all other cases the generic zero-trips text is set but shown only when the count
            // is 0.
            zeroTripsLabel.setText(R.string.summary_zero_trips);
            // Show the zero trip label only when there are no trips
            zeroTripsLabel.setVisibility((tripCount == 0) ? View.VISIBLE : View.GONE);
        }
        // The weekly footer copies whatever text and visibility the daily label ended up with, so
        // both lists show the same message.
        if (weeklyZeroTripsLabel != null) {
            weeklyZeroTripsLabel.setText(zeroTripsLabel.getText());
            weeklyZeroTripsLabel.setVisibility(zeroTripsLabel.getVisibility());
        }
    }

    private void toggleBulkEditButton(int tripCount) {
        boolean tripsExistForWeek = true;
        // In week mode without the weekly trip list, no per-trip list is shown, so bulk edit is
        // turned off.
        if(!mSummaryManager.isWeeklyTripListEnabled() && mSummaryManager.getCurrentModelType() == DurationModelType.WEEK){
            tripsExistForWeek = false;
        }

        // Bulk edit also needs a mode other than TOTAL and at least one trip.
        boolean active = tripsExistForWeek &&
                (mSummaryManager.getCurrentModelType() != DurationModelType.TOTAL) &&
                (tripCount > 0);

        Resources resources = mActivity.getResources();
        if (resources.getBoolean(R.bool.enableTripLabelingPrevention)) {
            int hoursPostTripToLabel = resources.getInteger(R.integer.hoursPostTripToLabel);

            // Whole days are measured between midnight today and midnight of the visible date,
            // then converted to hours with truncation. Example: with a limit of 48, yesterday
            // gives 24 hours and stays editable; two days ago gives 48, which meets the limit and
            // disables bulk edit.
            long currentDayTimestamp = new DateTime().withTimeAtStartOfDay().getMillis();
            long startDateTimestamp =
                    mSummaryManager.getCurrentVisibleDate().withTimeAtStartOfDay().getMillis();
            long msPostTripLabeling = currentDayTimestamp - startDateTimestamp;

            long hoursPostTripLabeling = TimeUnit.MILLISECONDS.toHours(msPostTripLabeling);

            boolean isOlderThanHoursPostTripToLabel = hoursPostTripLabeling >= hoursPostTripToLabel;
            active = active && !isOlderThanHoursPostTripToLabel;
        }

        // The flag is stored even when the menu icon has not been created yet, so it is available
        // when the menu is prepared.
        mIsBulkEditButtonActive = active;
        if (mBulkEditIcon != null) {
            mBulkEditIcon.setVisible(active);
        }

    }

    public String getDistanceLabel(boolean useMiles) {
        return mActivity.getString(useMiles ?
                R.string.summary_card_distance_label_miles : R.string.summary_card_distance_label_kms);
    }

    public void updateWeeklyExpandableCards() {
        // The adapter is moved to the visible date before chart data is requested for the
        // activity's profile. notifyDataSetChanged then redraws the groups.
        mMetricsExpandableListAdapter.updateDataSource(mSummaryManager.getCurrentVisibleDate());
        mMetricsExpandableListAdapter.getChartData(this.mActivity.mProfile);
        mMetricsExpandableListAdapter.notifyDataSetChanged();

    }

    public void updateDateLabel() {
        dateLabel.setText(mSummaryManager.visibleDateAsString());
        // The day label is INVISIBLE rather than GONE in week mode, so the date label keeps its
        // position.
        if (this.mSummaryManager.getCurrentModelType() ==  DurationModelType.DAY) {
            dayLabel.setVisibility(View.VISIBLE);
            dayLabel.setText(this.mSummaryManager.visibleDateAsDayString());
        } else {
            dayLabel.setVisibility(View.INVISIBLE);
        }
    }

    public void updateSummaryCardWithSummary(DateTime tripListDate) {
        if (mSummaryManager == null) {
            return;
        }

        // Any mode other than DAY takes the weekly path, which updates the shared metric grid and
        // the expandable cards but leaves the daily breakdown rows untouched.
        if (mSummaryManager.getCurrentModelType() != DurationModelType.DAY) {
            updateWeeklySummaryCard(tripListDate);
            updateWeeklyExpandableCards();
            return;
        }

        Map<Date, TripMetric> metricMap = mSummaryManager.mDailySummaryMap;
        // The daily map is keyed by dates normalized by getFormattedDateForMap; a lookup must use
        // the same normalization, or it misses a day that has data.
        final Date dateCurrentSummmary = SummaryManager.getFormattedDateForMap(tripListDate);

        if (dateCurrentSummmary == null || metricMap == null) {
            return;
        }

        TripMetric metrics = metricMap.get(dateCurrentSummmary);
        // A day with no map entry passes null to the adapter. In that case every breakdown row
        // below shows zero.
        adapter.setMetrics(metrics);

        final int FAKE = 0; // no metrics recorded for this date
        if (metrics != null) {
            setSummaryBreakdownText(metrics.getPhoneMotionEventsCount(),R.id.summary_breakdown_distraction_value);
            setSummaryBreakdownText(metrics.getSpeedingEventsCount(),R.id.summary_breakdown_speeding_value);
            setSummaryBreakdownText(metrics.getBrakeEventsCount(),R.id.summary_breakdown_braking_value);
            setSummaryBreakdownText(metrics.getAccelerationEventsCount(),R.id.summary_breakdown_acceleration_value);
            setSummaryBreakdownText(metrics.getTurnEventsCount(),R.id.summary_breakdown_cornering_value);
            // Duration mode fills the distraction and speeding time rows; otherwise the single
            // total-events row is filled. Only one of the two row sets is written for any given
            // config.
            if (isDurationEnabled) {
                setSummaryDurationText(metrics.getTotalPhoneMotionSeconds(), R.id.distraction_time_value);
                setSummaryDurationText(metrics.getTotalSpeedingSeconds(), R.id.speeding_time_value);
            } else {
                setSummaryBreakdownText(metrics.getTotalEventsCount(), R.id.summary_breakdown_total_event_value);
            }
        } else {
            setSummaryBreakdownText(FAKE, R.id.summary_breakdown_distraction_value);
            setSummaryBreakdownText(FAKE, R.id.summary_breakdown_speeding_value);
            setSummaryBreakdownText(FAKE, R.id.summary_breakdown_braking_value);
            setSummaryBreakdownText(FAKE, R.id.summary_breakdown_acceleration_value);
            setSummaryBreakdownText(FAKE, R.id.summary_breakdown_cornering_value);
            if (isDurationEnabled) {
                setSummaryDurationText(FAKE, R.id.distraction_time_value);
                setSummaryDurationText(FAKE, R.id.speeding_time_value);
            } else {
                setSummaryBreakdownText(FAKE, R.id.summary_breakdown_total_event_value);
            }
        }
    }

    private void updateWeeklySummaryCard(DateTime cardDate) {

        if (mSummaryManager == null) {
            return;
        }

        final Map<Date, TripMetric> metricMap = mSummaryManager.mWeeklySummaryMap;
        if (metricMap == null) {
            return;
        }

        // The weekly map is keyed by the normalized first day of the week that contains cardDate,
        // so every date in a week finds the same entry.
        DateTime[] edgeDates = mSummaryManager.getEdgeDatesWeek(cardDate);
        DateTime sunday = edgeDates[0];
        final Date dateCurrentWeek = SummaryManager.getFormattedDateForMap(sunday);

        if (dateCurrentWeek == null) {
            return;
        }

        TripMetric metric = metricMap.get(dateCurrentWeek);

        adapter.setMetrics(metric);
    }

    private void setSummaryBreakdownText(int value, int viewId){
        // The value is formatted with the card's integer format resource, and the view is looked
        // up in the activity on each call.
        String textValue = String.format(getString(R.string.daily_summary_card_int_format), value);
        TextView valueView = mActivity.findViewById(viewId);
        valueView.setText(textValue);
    }

    private void setSummaryDurationText(double seconds, int viewId) {
        String value = SummaryUtils.getFormattedTime(seconds);
        TextView valueView = mActivity.findViewById(viewId);
        valueView.setText(value);
    }


    public void setupSummaryView() {
        eventBreakdownToggle = mFragmentView.findViewById(R.id.event_breakdown_toggle);
        eventBreakdownContainer = mFragmentView.findViewById(R.id.event_breakdown_container);
        // Tapping anywhere on the summary card container expands or collapses the event breakdown.
        mFragmentView.findViewById(R.id.summary_card_container).setOnClickListener(view -> toggleEventBreakdown());
        TextView summaryTitle = (TextView) mActivity.findViewById(R.id.summary_breakdown_total_event_label);
        summaryTitle.setTypeface(summaryTitle.getTypeface(), Typeface.BOLD);

    }

    private void toggleEventBreakdown() {
        boolean isExpanded = eventBreakdownContainer.getVisibility() == View.VISIBLE;
        // The arrow points down when collapsed and up when expanded, based on the state before the
        // toggle.
        eventBreakdownContainer.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
        eventBreakdownToggle.setImageResource(isExpanded ? R.drawable.down_arrow : R.drawable.up_arrow);
    }

    public void resetRadioButtonState() {
        // Every mode other than DAY checks the week button, so a TOTAL mode in the manager is also
        // shown as week.
        if (mSummaryManager.getCurrentModelType() == DurationModelType.DAY) {
            mRadioButtonDay.setChecked(true);
        } else {
            mRadioButtonWeek.setChecked(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Leaving the screen ends any bulk-edit action mode, so it does not stay open on a hidden
        // page.
        if (!isVisibleToUser) {
            exitBulkModeIfActive();
        }
    }

    private void exitBulkModeIfActive() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int parent, long child) {

        // Groups in the weekly list are either trip summaries or Integer hint rows. Returning true
        // consumes the click, so neither kind expands like a normal group, and a hint row is
        // removed after it is handled.
        Object clickedItem = mMetricsExpandableListAdapter.getGroup(parent);
        if (clickedItem instanceof ProcessedTripSummary) {
            ProcessedTripSummary processedTripSummary = (ProcessedTripSummary) clickedItem;
            viewTrip(processedTripSummary);
            return true;
        } else if (clickedItem instanceof Integer) {
            onHintClicked();
            mMetricsExpandableListAdapter.removeGroup(parent);
            return true;
        }
        // Any other group type returns false, which leaves the list's default expand and collapse
        // behaviour in place.
        return false;
    }

    @Override
    public void showMetricInfoDialog(MetricType metricType) {

        if (this.mActivity == null) {
            return;
        }

        String descId = null;

        switch (metricType) {
            case SPEEDING:
                // The speeding key depends on the config flag read in onActivityCreated.
                descId = showSpeedingPopupWithoutSpeedLimit
                        ? "FEEDBACK_SPEEDING_WITHOUT_LIMIT_INFO"
                        : "FEEDBACK_SPEEDING";
                break;
            case BRAKING:
                descId = "FEEDBACK_BRAKE";
                break;
            case ACCELERATION:
                descId = "FEEDBACK_ACCEL";
                break;
            case CORNERING:
                descId = "FEEDBACK_TURN";
                break;
            case PHONE_DISTRACTION:
                descId = "FEEDBACK_DISTRACTION";
                break;
        }

        MarketingMaterial description = mMarketing.resolve(descId);
        String descText = "";
        // A missing description is logged and the dialog still opens, with an empty body under the
        // metric's title.
        if (description == null) {
            Helpers.logWarning("Missing description for metric type ", metricType, TAG);
        } else {
            // The HTML description is converted to plain text and trimmed before it is shown.
            descText = Html.fromHtml(description.html).toString().trim();
        }

        String summaryTitleLabel = SummaryUtils.getWeeklyMetricLabel(mActivity, metricType);
        String title = mActivity.getString(R.string.metric_info_title, summaryTitleLabel);

        mActivity.showDialog(title, descText, true, false);
    }

    @Override
    public void navigateToDay(DateTime dt) {
        // Checking the day button first lets its listener switch to DAY mode, including any
        // last-day-of-week jump. jumpDateTo then sets the requested date, so the requested date
        // wins over that jump.
        if (mRadioButtonDay != null) {
            mRadioButtonDay.setChecked(true);
            jumpDateTo(dt);
        }
    }
}
