/*
 * Tracks which day or week the driving summary shows and supplies that period's trips, label and
 * per-day trip counts. The visible date starts at the current time and, while
 * shouldFindDefaultVisibleDate is true, jumps to the newest trip's start whenever cached data,
 * summary data or a new trip list arrives. Mode changes, stepping and explicit date updates
 * recompute edgesOfWeek from visibleDate, and the week label and weekly counts read those edges.
 * Trips come from the inherited mTripList and mDailySummaryMap, and the oldest trip date is cached
 * both in memory and in shared preferences.
 */
package com.talvario.drivewell.managers;

import android.content.Context;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.interfaces.RequestViewUpdates;
import com.talvario.drivewell.managers.models.TripDateCount;
import com.talvario.sdk.CLog;
import com.talvario.sdk.MapDataReader;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.util.Sp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class SummaryManager extends AbstractEventsManager {
    public static final String TAG = "SummaryManager";

    /**
     * Shared-preferences key holding the oldest trip's start in epoch millis; -1 read back means
     * nothing stored yet.
     */
    public static final String OLDEST_TRIP_EVER_DATE_MILLIS_SP = "OLDEST_TRIP_EVER";

    public DateTime visibleDate;
    public DateTime mOldestTripDate;
    public DurationModelType mCurrentModelType;
    public SimpleDateFormat mDailyFormatter;
    public SimpleDateFormat mDayFormatter;
    public SimpleDateFormat mWeeklyDateFormatShort;
    public SimpleDateFormat mWeeklyDateFormatLong;
    public static SimpleDateFormat dateFormatterForApiMap;
    public RequestViewUpdates mUpdatesSubscriber;

    /**
     * Direction values for updateVisibleDate(int); any other value leaves visibleDate unchanged.
     */
    public static final int MOVE_FORWARD = 1;
    public static final int MOVE_BACKWARD = -1;

    public DateTime[] edgesOfWeek;
    /**
     * Cleared by checkForNewDefaultDate once a trip date is found, after which incoming data no
     * longer moves visibleDate.
     */
    public boolean shouldFindDefaultVisibleDate;

    public SummaryManager(Context context) {
        super(context);
        visibleDate = new DateTime();
        // Set before loadDataFromCache so that cached trips can pick the default visible date.
        shouldFindDefaultVisibleDate = true;
        mapDataReader = new MapDataReader(context);
        loadDataFromCache();
        mCurrentModelType = DurationModelType.DAY;
        // Computed after the cache load so the edges match any default date chosen there.
        edgesOfWeek = getEdgeDatesWeek(visibleDate);

    }

    public DurationModelType getCurrentModelType() {
        return mCurrentModelType;
    }

    public DateTime[] getEdgesOfWeek() {
        return edgesOfWeek;
    }

    public DateTime getCurrentVisibleDate() {
        return visibleDate;
    }

    public void setCurrentModelType(DurationModelType currentModelType) {
        mCurrentModelType = currentModelType;
        // Day steps do not refresh the edges, so switching mode recomputes them from the current
        // visibleDate.
        edgesOfWeek = getEdgeDatesWeek(visibleDate);
    }

    public void setShouldFindDefaultVisibleDate(boolean shouldFindDefaultVisibleDate) {
        this.shouldFindDefaultVisibleDate = shouldFindDefaultVisibleDate;
    }

    @Override
    public void loadDataFromCache() {
        super.loadDataFromCache();
        if(shouldFindDefaultVisibleDate) {
            checkForNewDefaultDate();
        }
    }

    /**
     * Runs the default-date check before notifying the subscriber so the UI reads the updated
     * visibleDate.
     */
    @Override
    public void notifyOnSummaryDataChanged() {
        super.notifyOnSummaryDataChanged();
        if(shouldFindDefaultVisibleDate) {
            checkForNewDefaultDate();
        }
        if (mUpdatesSubscriber != null) {
            mUpdatesSubscriber.onDataChanged();
        }
    }

    /**
     * Element 0 of the edge array is taken as the week start; null comes back when no edges exist.
     */
    public DateTime getStartOfWeek(DateTime date) {
        DateTime[] datesOfWeek = getEdgeDatesWeek(date);
        if (datesOfWeek == null || datesOfWeek.length == 0 ) {
            return null;
        }
        return datesOfWeek[0];

    }

    public void subscribeToUiUpdates(RequestViewUpdates updates) {
        mUpdatesSubscriber = updates;
    }

    /**
     * A null list is ignored and the previous mTripList is kept.
     */
    @Override
    public void onTripListChanged(TripList tripList) {
        if(tripList != null) {
            mTripList = tripList;
            if(shouldFindDefaultVisibleDate) {
                checkForNewDefaultDate();
            }
        }
    }

    public void updateVisibleDate(DateTime newDate) {
        visibleDate = newDate;
        edgesOfWeek = getEdgeDatesWeek(visibleDate);
    }

    /**
     * Day mode steps one day and week mode seven. Only week mode refreshes edgesOfWeek; in day
     * mode the edges stay stale until a mode change or explicit update. Example: in week mode,
     * MOVE_BACKWARD from a Wednesday lands on the previous Wednesday and loads that week's edges.
     */
    public void updateVisibleDate(int direction) {
        switch (mCurrentModelType) {
            case DAY:
                updateDateHelper(direction, 1);
                break;
            case WEEK:
                updateDateHelper(direction, 7);
                edgesOfWeek = getEdgeDatesWeek(visibleDate);
                break;
        }
    }

    public String visibleDateAsString() {
        return visibleDateWithFormat();
    }

    public List<ProcessedTripSummary> getTripsForVisibleDate() {
        switch (mCurrentModelType) {
            case DAY:
                return getTripsForDate(visibleDate);
            case WEEK:
                return getTripsForWeek(visibleDate);
            // Unknown modes fall back to the single-day list.
            default:
                return getTripsForDate(visibleDate);
        }
    }

    /**
     * Walks seven days from edgesOfWeek[0], keys each into mDailySummaryMap via
     * getFormattedDateForMap, and records that day's total trip count or 0, so a non-null week
     * always yields seven points.
     */
    public List<TripDateCount> getTripCountsByDayForWeekWithWeeklyMap(){
        List<TripDateCount> data = new ArrayList<>();
        if(edgesOfWeek == null){
            return data;
        }
        DateTime dateIterator = new DateTime(edgesOfWeek[0]);
        for(int i = 0; i < 7; i++){
            DateTime curDate = dateIterator.plusDays(i);

            Date dateForWeeklyMap = getFormattedDateForMap(curDate);
            if(mDailySummaryMap != null && mDailySummaryMap.containsKey(dateForWeeklyMap)) {
                data.add(new TripDateCount(curDate, mDailySummaryMap.get(dateForWeeklyMap).getTotalTripsCount()));
            } else { // no entry for that date, still need to show data points for all days of week
                data.add(new TripDateCount(curDate, 0));
            }
        }
        return data;
    }

    /**
     * The weekday-name formatter is created lazily with the locale current at first use.
     */
    public String visibleDateAsDayString() {
        if(mDayFormatter == null) {
            mDayFormatter = new SimpleDateFormat("EEEE", Locale.getDefault());
        }
        return mDayFormatter.format(visibleDate.toDate());
    }

    /**
     * Resolves the flag from the JSON object stored under the summaries-settings config key; when
     * the config, key or field is absent or the JSON fails to parse, the resource default is used.
     * Without a context it returns false.
     */
    public boolean isWeeklyTripListEnabled() {
        if(context == null) {
            return false;
        }

        String weeklyTripListKey = context.getString(R.string.mobile_config_key_metrics_summaries_settings);
        Boolean isWeeklyTripListEnabled = null;

        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(weeklyTripListKey)) {
            try {
                JSONObject summariesSettings = new JSONObject(DwApplication.mClientConfigManager.getString(weeklyTripListKey));
                if (summariesSettings.has(context.getString(R.string.enable_weekly_summary_trip_list))) {
                    isWeeklyTripListEnabled = summariesSettings.getBoolean(context.getString(R.string.enable_weekly_summary_trip_list));
                }
            } catch (JSONException e) {
                CLog.e(TAG, " Unable to extract flag for enabling trip list in weekly summary from mobile config. Using default values", e);
            }
        }
        if(isWeeklyTripListEnabled == null) {
            isWeeklyTripListEnabled = context.getResources().getBoolean(R.bool.default_enable_weekly_summary_trip_list);
        }
        return isWeeklyTripListEnabled;
    }

    public boolean isBoundaryWeek(){
        boolean ret;

        // Both dates are truncated to midnight before isSameMetricWeek compares them, so time of
        // day cannot affect the result.
        ret = isSameMetricWeek(getCurrentVisibleDate().withTimeAtStartOfDay(), getTripListVisibleLimitDate().withTimeAtStartOfDay());

        return ret;
    }

    public boolean isLatestWeek(){
        boolean ret;

        DateTime now = new DateTime();
        DateTime currentlyVisibleWeekDate = getCurrentVisibleDate();
        // True only when the week number and the week-based year both match the current date's.
        ret = now.getWeekOfWeekyear() == currentlyVisibleWeekDate.getWeekOfWeekyear() && now.getWeekyear() == currentlyVisibleWeekDate.getWeekyear();

        return ret;
    }

    /**
     * Shares mWeeklyDateFormatLong with checkForNullFormats; whichever call runs first creates it.
     */
    public SimpleDateFormat getWeeklyDateFormatter(){
        if (mWeeklyDateFormatLong == null) {
            mWeeklyDateFormatLong = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        }
        return mWeeklyDateFormatLong;
    }

    /**
     * Lookup order is memory, then preferences, then the last trip in the newest-first list. Once
     * found, the value is persisted and later trip lists never replace it. Null is returned when
     * none of these gives a date.
     */
    public DateTime getOldestTripDate() {
        if(mOldestTripDate != null) {
            return mOldestTripDate;
        }

        // Preferences are read only when the in-memory value is null.
        long oldestTripPrefRef = Sp.get().getLong(OLDEST_TRIP_EVER_DATE_MILLIS_SP, -1);
        if(oldestTripPrefRef != -1){
            mOldestTripDate = new DateTime(oldestTripPrefRef);
            return mOldestTripDate;
        } else {
            if(mTripList != null && mTripList.trips != null) {
                mOldestTripDate = getTripDateAtIndex(mTripList.trips.size() - 1);
                if(mOldestTripDate != null) {
                    Sp.get().edit().putLong(OLDEST_TRIP_EVER_DATE_MILLIS_SP, mOldestTripDate.getMillis()).apply();
                    return mOldestTripDate;
                }
            }
        }
        return null;
    }

    private DateTime getMostRecentTripDate() {
        return getTripDateAtIndex(0);
    }

    /**
     * Returns null for a null or empty list before indexing, so size() - 1 never becomes -1 here.
     * Index 0 is the newest trip.
     */
    private DateTime getTripDateAtIndex(int index) {
        if(isTripListNullOrEmpty(mTripList)) return null;
        return new DateTime(mTripList.trips.get(index).start.ts);
    }

    /**
     * Only the first successful lookup sets the default; clearing the flag keeps later data from
     * overriding the user's navigation.
     */
    private void checkForNewDefaultDate() {
        DateTime tripDate = getMostRecentTripDate();
        if(tripDate != null) {
            shouldFindDefaultVisibleDate = false;
            visibleDate = tripDate;
            edgesOfWeek = getEdgeDatesWeek(visibleDate);
        }
    }

    /**
     * Builds the map key by parsing the DateTime's ISO string with a yyyy-MM-dd pattern. The parse
     * stops after the day field, so the time part is dropped and the result is local midnight of
     * that calendar day. Parse failures are logged and give null. The static formatter is shared
     * by every instance.
     */
    public static Date getFormattedDateForMap(DateTime date) {
        if(date== null){
            return null;
        }
        if(dateFormatterForApiMap == null) {
            dateFormatterForApiMap = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        }

        Date formattedDate = null;
        try {
            formattedDate = dateFormatterForApiMap.parse(date.toString());
        } catch (ParseException e) {
            CLog.e(TAG, e.getLocalizedMessage(), e);
        }
        return formattedDate;
    }

    /**
     * The step is whole days via Joda plus/minusDays, so the time of day carries over unchanged.
     */
    private void updateDateHelper(int direction, int plusDays) {
        if (direction == MOVE_FORWARD) {
            visibleDate = visibleDate.plusDays(plusDays);
        } else if (direction == MOVE_BACKWARD) {
            visibleDate = visibleDate.minusDays(plusDays);
        }
    }


    /**
     * The week label joins the short-format start edge and the long-format end edge with " - ".
     * The formatters keep the locale from their first creation.
     */
    private String visibleDateWithFormat() {
        Locale currentLocale = Locale.getDefault();
        checkForNullFormats(currentLocale);

        switch (mCurrentModelType) {
            case DAY:
                return mDailyFormatter.format(visibleDate.toDate());
            case WEEK:
                return mWeeklyDateFormatShort.format(edgesOfWeek[0].toDate())
                        + " - " + mWeeklyDateFormatLong.format(edgesOfWeek[1].toDate());
            default:
                return mDailyFormatter.format(visibleDate.toDate());
        }
    }

    private void checkForNullFormats(Locale currentLocale) {
        if (mDailyFormatter == null) {
            mDailyFormatter = new SimpleDateFormat("MMMM d, yyyy", currentLocale);
        }
        if (mWeeklyDateFormatShort == null) {
            mWeeklyDateFormatShort = new SimpleDateFormat("MMM d", currentLocale);
        }
        if (mWeeklyDateFormatLong == null) {
            mWeeklyDateFormatLong = new SimpleDateFormat("MMM d, yyyy", currentLocale);
        }
    }


    /**
     * Relies on trips being ordered newest first. Trips after the target day are skipped, trips
     * before the visible limit are excluded, and the loop stops at the first trip starting on an
     * earlier day. Example: for Tuesday with trips on Thu, Tue, Tue, Mon, Thu is skipped, both
     * Tuesday trips are added, and Monday ends the loop.
     */
    private List<ProcessedTripSummary> getTripsForDate(DateTime dateTime) {
        List<ProcessedTripSummary> dayEvents = new ArrayList<>();

        if (mTripList == null) {
            return dayEvents;
        }

        for (ProcessedTripSummary ts : mTripList.trips) { // should already be ordered by most recent
            // Uses the trip's start timestamp, so a trip crossing midnight belongs to the day it
            // began.
            DateTime tripEnd = new DateTime(ts.start.ts);
            if (tripEnd.toLocalDate().isBefore(dateTime.toLocalDate())) { //once past the events within this day, done
                break;
            }
            if (!isBeforeTripVisibleDate(tripEnd.toLocalDateTime().toDateTime())) {
                if (dateTime.toLocalDate().equals(tripEnd.toLocalDate())) { //if event occurred on given day
                    dayEvents.add(ts);
                }
            }
        }
        return dayEvents;
    }

}
