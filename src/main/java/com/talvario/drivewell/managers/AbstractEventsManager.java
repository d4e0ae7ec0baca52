/*
 * Holds daily, weekly and monthly TripMetric maps keyed by normalized dates, the latest trip list
 * and the user profile, and answers date questions about trips and summaries. The constructor
 * registers a bus subscriber that keeps the profile current, onTripListChanged supplies the trip
 * list, and the summary maps are filled from the cached "summaries_api.json" by loadDataFromCache
 * (merge) or notifyOnSummaryDataChanged (replace). Weeks run Sunday to Saturday, while Joda's week
 * numbers are ISO weeks starting Monday, so several checks move a Sunday forward one day before
 * comparing week numbers.
 */
package com.talvario.drivewell.managers;

import android.content.Context;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.pojo.TripMetric;
import com.talvario.drivewell.api.pojo.UserTripMetric;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.sdk.CLog;
import com.talvario.sdk.MapDataReader;
import com.talvario.sdk.Model;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.MapEvent;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.UserTransportationMode;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import com.google.gson.reflect.TypeToken;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

public abstract class AbstractEventsManager implements EventsManager, SummarySubscriber {
    public static final String TAG = "AbstractEventsManager";
    // default for range of summary dates, in days
    // denotes days ago
    public final static int NUM_DAYS_DEFAULT = 30;
    public Context context;
    public Profile userProfile;
    public TripList mTripList;
    /**
     * Keys come from SummaryManager.getFormattedDateForMap, so every lookup has to normalize its
     * date the same way or it will miss.
     */
    public Map<Date, TripMetric> mDailySummaryMap = new ConcurrentHashMap<>();
    public Map<Date, TripMetric> mWeeklySummaryMap = new ConcurrentHashMap<>();
    public Map<Date, TripMetric> mMonthlySummaryMap = new ConcurrentHashMap<>();
    /**
     * Gson target type for the cached summaries file.
     */
    public final static Type METRICS_TYPE_TOKEN = new TypeToken<UserTripMetric>(){}.getType();
    public DataCacheManager cacheManager;
    public MapDataReader mapDataReader;
    // subscriber for BusProvider events
    private class Subscriber {

        @Subscribe
        @SuppressWarnings("unused")
        public void onAuthPinResponse(AuthPinResponse<Profile> response) {
            if (response.isSuccess)
                userProfile = response.profile;
        }

        // device became unauthenticated
        @Subscribe
        @SuppressWarnings("unused")
        public void onAuthStateChange(AuthStateChange change) {
            if (change == AuthStateChange.DEREGISTERED)
                userProfile = null;
        }

        /**
         * A cached profile is accepted even when the load itself did not succeed, so date logic
         * still has a registration date to work with.
         */
        @Subscribe
        @SuppressWarnings("unused")
        public void onProfileLoaded(Profile profile) {
            // Proceed if isCached() flag is on, to make sure we at least get something.
            if (profile.isCached() || profile.isSuccess) {
                userProfile = profile;
            }
        }

        @Subscribe
        @SuppressWarnings("unused")
        public void onRegisterResponse(RegisterResponse<Profile> response) {
            if (response.isSuccess) {
                userProfile = response.profile;
            }
        }
    }

    public AbstractEventsManager(Context context) {
        this.context = context;
        mapDataReader = new MapDataReader(context);
        cacheManager = DataCacheManager.getDataCacheManagerInstance(context);

        // Registration happens once per manager, so the profile can be filled before the caller
        // asks for it.
        BusProvider.getInstance().register(new Subscriber());
    }

    /**
     * Adds up durationSec for matching events in a double and truncates the total, so 1.6 and 2.7
     * seconds give 4; a missing trip or event list gives 0.
     */
    public int calculateTripEventDurationsForEventType(String tripId, MapEventType eventType) {
        double totalDurations = 0;
        MapScoredTrip trip = mapDataReader.getScoredDrive(tripId);
        if (trip != null && trip.events != null) {
            for (MapEvent event : trip.events) {
                // sum durations of the requested event type
                if (event.eventType == eventType) {
                    totalDurations += event.durationSec;
                }
            }
        }
        return (int) totalDurations;
    }

    /**
     * Types that never occur get no key rather than a 0 count, and a missing trip gives an empty
     * map.
     */
    public Map<MapEventType, Integer> calculateTripEventsCount(String tripId) {
        Map<MapEventType, Integer> tripEventCounts = new HashMap<>();
        MapScoredTrip trip = mapDataReader.getScoredDrive(tripId);
        if (trip != null && trip.events != null) {
            for (MapEvent event : trip.events) {
                // add 1 count of same event type
                if (tripEventCounts.get(event.eventType) != null) {
                    int same = tripEventCounts.get(event.eventType);
                    same += 1;
                    tripEventCounts.put(event.eventType, same);
                }
                // or add new event type
                else
                    tripEventCounts.put(event.eventType, 1);
            }
        }
        return tripEventCounts;
    }

    /**
     * With weekStartDate a Sunday and currentDate a Wednesday, the result is Sunday's metric plus
     * Monday, Tuesday and Wednesday merged through updateMetrics. The loop stops at currentDate
     * because Monday through Saturday are days 1 to 6 and the Sunday that follows is 7. The result
     * is null when none of those days has data.
     */
    public TripMetric calculateWeekToDateSummary(DateTime weekStartDate, DateTime currentDate) {
        DateTime sundayDate = weekStartDate;
        TripMetric weekToDateSummary = null;
        Date formatDateMap = SummaryManager.getFormattedDateForMap(sundayDate);
        TripMetric sundaySummary = mDailySummaryMap.get(formatDateMap);
        if (sundaySummary != null)
            weekToDateSummary = (TripMetric) sundaySummary.clone();

        // A Sunday currentDate has the same day number as the start, so only Sunday's own metric
        // counts.
        if (sundayDate.getDayOfWeek() == currentDate.getDayOfWeek())
            return weekToDateSummary;

        DateTime nextDate = sundayDate.plusDays(1);
        while (nextDate.getDayOfWeek() <= currentDate.getDayOfWeek()) {
            Date nextFormattedDate = SummaryManager.getFormattedDateForMap(nextDate);
            // The date moves forward before the null check so that a skipped day still advances
            // the loop.
            nextDate = nextDate.plusDays(1);

            if (nextFormattedDate == null)
                continue;

            TripMetric gotSummary = mDailySummaryMap.get(nextFormattedDate);
            if (weekToDateSummary == null && gotSummary !=null) {
                weekToDateSummary = (TripMetric) gotSummary.clone();
            }
            else if (gotSummary != null){
                weekToDateSummary.updateMetrics(gotSummary);
            }
        }
        return weekToDateSummary;
    }

    /**
     * Clears the in-memory maps and the persisted cache, so a later load from cache also comes
     * back empty.
     */
    public void clearData(){
        mDailySummaryMap.clear();
        mWeeklySummaryMap.clear();
        mMonthlySummaryMap.clear();
        this.cacheManager.clearData();
    }

    @Override
    public TripMetric getCurrentOrPreviousWeekSummary(boolean currentWeek) {
        DateTime[] weekDates = getEdgeDatesWeek(new DateTime());
        // Weekly entries are keyed by the Sunday that starts the week, and the previous week's key
        // is seven days earlier; a week with no entry gives null.
        DateTime tempDate = currentWeek ? weekDates[0] : weekDates[0].minusDays(7);

        Date formattedWeek = SummaryManager.getFormattedDateForMap(tempDate);
        return mWeeklySummaryMap == null ? null : mWeeklySummaryMap.get(formattedWeek);
    }

    @Override
    public DateTime[] getEdgeDatesWeek(DateTime forDate) {
        if (forDate == null)
            return null;

        DateTime dateTimeCopy = new DateTime(forDate);
        // start date of week
        int day = dateTimeCopy.getDayOfWeek();
        if (day == 7)
            day = 0;
        DateTime dateTime = dateTimeCopy;
        dateTime = dateTime.plusDays(6 - day);
        DateTime fromDate = dateTime.minusDays(6);
        DateTime toDate = dateTime;

        final DateTime[] datesWeek = new DateTime[2];
        datesWeek[0] = fromDate;
        datesWeek[1] = toDate;

        return datesWeek;
    }

    /**
     * Gives the earliest date a summary may show. The range in days comes from client config, or
     * from a resource default when config has none. If registration falls inside the range, the
     * result is the registration day. Otherwise the result is the first Sunday on or after the
     * limit: a Wednesday limit (3) moves 4 days ahead, and a Sunday limit (7) stays put. Without a
     * context or profile it falls back to getOldestVisibleDate.
     */
    public DateTime getFirstSummaryDate() {
        if (context == null || userProfile == null)
            return getOldestVisibleDate();

        String summaryRangeKey = context
                .getString(R.string.mobile_config_key_summary_range);

        Integer summaryRangeInDays = DwApplication.mClientConfigManager.getInteger(summaryRangeKey);
        if (summaryRangeInDays == null)
            summaryRangeInDays = context.getResources()
                    .getInteger(R.integer.default_value_summary_range);

        // user can select older dates up to summary range limit
        DateTime userRegistrationTime = new DateTime(userProfile.registrationDate)
                .withTimeAtStartOfDay();
        DateTime weekRangeLimit = new DateTime()
                .minusDays(summaryRangeInDays)
                .withTimeAtStartOfDay();

        if(DateTimeComparator.getDateOnlyInstance()
                .compare(userRegistrationTime, weekRangeLimit) >= 0) {
            return userRegistrationTime;
        } else {
            int day = weekRangeLimit.getDayOfWeek();
            return weekRangeLimit.plusDays(7 - day);
        }
    }

    /**
     * Keeps trips whose day falls in forDate's Sunday-to-Saturday week and inside the visible
     * window. A null label keeps every trip. Otherwise a trip is kept only if its effective label
     * matches, and every trip is kept when the model has no trip manager.
     */
    public List<ProcessedTripSummary> getLabelTripsForWeek(DateTime forDate, UserTransportationMode label) {
        DateTime[] datesWeek = getEdgeDatesWeek(forDate);
        List<ProcessedTripSummary> responseTrips = new ArrayList<>();

        if (isTripListNullOrEmpty(mTripList))
            return responseTrips;

        if (datesWeek == null)
            return responseTrips;

        for (ProcessedTripSummary trip : mTripList.trips) {
            DateTime tripDate = new DateTime(trip.start.ts);

            // The list runs from newest to oldest, so the first trip before the week ends the
            // scan, while trips after the week are only skipped.
            if (tripDate.toLocalDate().isBefore(datesWeek[0].toLocalDate()))
                break;
            if (tripDate.toLocalDate().isAfter(datesWeek[1].toLocalDate()))
                continue;
            if (isBeforeTripVisibleDate(tripDate.toLocalDateTime().toDateTime()))
                continue;
            // passing null for all trip labels
            if (label != null) {
                Model model = ((DwApplication) context.getApplicationContext()).getModel();
                if (model.getTripManager() != null && model.getTripManager().getEffectiveLabel(trip) != label)
                    continue;
            }
            responseTrips.add(trip);
        }
        return responseTrips;
    }

    // Returns the date of the oldest trip, but no earlier than 30 days ago
    public DateTime getOldestVisibleDate() {
        DateTime cutOffDate = new DateTime().minusDays(30);

        if (isTripListNullOrEmpty(mTripList))
            return cutOffDate;

        // trips listed from newest to oldest
        ProcessedTripSummary tripSummary = mTripList.trips.get(mTripList.trips.size() - 1);
        DateTime oldestTripDate = new DateTime(tripSummary.start.ts);

        if (DateTimeComparator.getDateOnlyInstance().compare(oldestTripDate, cutOffDate) < 0)
            return cutOffDate;

        return oldestTripDate;
    }

    /**
     * The limit keeps the current time of day; callers reduce it to the start of the day before
     * comparing.
     */
    public DateTime getTripListVisibleLimitDate() {
        return new DateTime().minusDays(30);
    }

    @Override
    public List<ProcessedTripSummary> getTripsForWeek(DateTime week) {
        return getLabelTripsForWeek(week, null);
    }

    @Override
    public boolean isBeforeTripVisibleDate(DateTime date) {
        DateTime dateOnly = new DateTime(date.getMillis()).withTimeAtStartOfDay();
        DateTime limitDate = getTripListVisibleLimitDate().withTimeAtStartOfDay();
        return DateTimeComparator.getDateOnlyInstance().compare(dateOnly, limitDate) < 0;
    }

    /**
     * Returns true when weekStartDate's week is the first one the user can see. That happens
     * either when the range limit cut off earlier weeks and this week matches getFirstSummaryDate,
     * or when this week contains the registration day. It returns false without a profile or
     * registration date.
     */
    public boolean isFirstWeek(DateTime weekStartDate) {

        if (userProfile == null || userProfile.registrationDate == null)
            return false;

        DateTime[] datesWeek = getEdgeDatesWeek(weekStartDate);
        DateTime weekDate = datesWeek[0];
        DateTime initialWeek = new DateTime(userProfile.registrationDate);
        DateTime currentFirstWeek = getFirstSummaryDate();

        if (weekDate.getWeekOfWeekyear() > initialWeek.getWeekOfWeekyear()
                && weekDate.getWeekyear() >= initialWeek.getWeekyear()
                && weekDate.getWeekOfWeekyear() == currentFirstWeek.getWeekOfWeekyear()
                && weekDate.getWeekyear() == currentFirstWeek.getWeekyear()) {
            return true;
        }

        // shift the week start by one day unless registration fell on a Sunday
        if(initialWeek.getDayOfWeek() != 7) {
            weekDate = weekDate.plusDays(1);
        }
        return weekDate.getWeekOfWeekyear() == initialWeek.getWeekOfWeekyear() &&
                weekDate.getWeekyear() == initialWeek.getWeekyear();
    }

    /**
     * Returns false when the range limit makes the first visible week later than the registration
     * week, or when registration fell on a Sunday and filled its whole Sunday-to-Saturday week. In
     * every other case registration came mid-week and the method returns true.
     */
    public boolean isFirstWeekPartial() {
        if (userProfile == null)
            return false;
        DateTime firstAvailableWeek = getFirstSummaryDate().withTimeAtStartOfDay();
        DateTime initialWeek = new DateTime(userProfile.registrationDate).withTimeAtStartOfDay();

        if (firstAvailableWeek.getWeekOfWeekyear() > initialWeek.getWeekOfWeekyear()
                && firstAvailableWeek.getWeekyear() >= initialWeek.getWeekyear()) {
            return false;
        }

        // calculate if week is partial
        if(initialWeek.getDayOfWeek() == 7) {
            return false;
        }

        return true;
    }

    /**
     * Moving a Sunday to the next Monday gives each Sunday-to-Saturday week a single ISO week
     * number, so a Sunday and the following Saturday compare as the same week.
     */
    public boolean isSameMetricWeek(DateTime dateStatus, DateTime dateTrip){
        // metric week adjustment for Sunday
        DateTime tempStatus = dateStatus.getDayOfWeek() == 7 ? dateStatus.plusDays(1) : dateStatus;
        dateTrip = dateTrip.getDayOfWeek() == 7 ? dateTrip.plusDays(1) : dateTrip;

        return !(tempStatus.getWeekOfWeekyear() != dateTrip.getWeekOfWeekyear() || tempStatus.getWeekyear() != dateTrip.getWeekyear());
    }

    public boolean isSecondWeek(DateTime weekStartDate) {

        // Counts as the second week when the week seven days earlier is the first week.
        DateTime previousWeek = weekStartDate.minusDays(7).withTimeAtStartOfDay();
        return isFirstWeek(previousWeek);
    }

    @Override
    public boolean isTripListNullOrEmpty(TripList tripList) {
        // Expects a non-null list to carry a non-null trips collection.
        return tripList == null || tripList.trips.size() <= 0;
    }

    /**
     * Merges cached summaries into whatever the maps already hold. Dates in the file are read as
     * yyyy-MM-dd. A failed parse is logged and leaves the maps unchanged.
     */
    public void loadDataFromCache() {
        String summariesString = cacheManager.readJsonData("summaries_api.json");

        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd");
        Gson gson = builder.create();
        try {
            UserTripMetric summaries = gson.fromJson(summariesString, METRICS_TYPE_TOKEN);
            if (summaries != null)
            {
                putAllSummaries(summaries);
            }
        } catch (JsonIOException | JsonSyntaxException e) {
            CLog.e(TAG, "Unable to load local file with new Metrics api data", e);
        }
    }

    @Override
    public void notifyOnSummaryDataChanged() {
        String summariesString = cacheManager.readJsonData("summaries_api.json");

        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd");
        Gson gson = builder.create();

        try {
            UserTripMetric summaries = gson.fromJson(summariesString, METRICS_TYPE_TOKEN);
            // The maps are cleared only after a successful parse, so a missing or broken file
            // keeps the previous data instead of emptying it.
            if (summaries != null)
            {
                mDailySummaryMap.clear();
                mWeeklySummaryMap.clear();
                mMonthlySummaryMap.clear();
                // update maps from latest JSON data file
                putAllSummaries(summaries);
            }
        } catch (JsonIOException | JsonSyntaxException e) {
            CLog.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /** Merges the maps the file holds; a map missing from the file leaves its twin here as it is. */
    private void putAllSummaries(UserTripMetric summaries) {
        if (summaries.getDailySummaryMap() != null)
            mDailySummaryMap.putAll(summaries.getDailySummaryMap());
        if (summaries.getWeeklySummaryMap() != null)
            mWeeklySummaryMap.putAll(summaries.getWeeklySummaryMap());
        if (summaries.getMonthlySummaryMap() != null)
            mMonthlySummaryMap.putAll(summaries.getMonthlySummaryMap());
    }

    @Override
    public void onTripListChanged(TripList tripList) {
        // A null list is ignored, and the previous trip list stays in use.
        if (tripList != null)
            mTripList = tripList;
    }

    public boolean isTripListNullOrEmpty() {
        return mTripList == null || mTripList.trips.size() <= 0;
    }
}
