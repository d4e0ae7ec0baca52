/*
 * Keeps a local database of drives in step with the server's drive list and reverse-geocodes each
 * drive's start and end. onTripListChangedApp is the entry point: it requires a network and a
 * 2-second gap since the last accepted sync, then fetches only when forced or when the SDK trip
 * list size has changed. A fetch pages through drive links synchronously and compares each link's
 * detail URL with the one saved under the drive id in shared preferences. It then downloads new or
 * changed drives asynchronously, storing each in the database and recording failed URLs for retry
 * on a later call. Local drives whose ids are missing from the SDK trip list are purged
 * afterwards. A bulk reverse-geocoding pass also runs, blocking the caller, when the display
 * language changes or before the migration flag is set. State is shared through a lazily created
 * singleton, a static force-fetch flag and a static last-sync time.
 */
package com.talvario.drivewell.api;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import com.talvario.drivewell.adapters.GeocodeAdapter;
import com.talvario.drivewell.api.database.DbAccessLayer;
import com.talvario.drivewell.api.pojo.DriveV1;
import com.talvario.drivewell.api.pojo.ReverseGeoCodes;
import com.talvario.drivewell.interfaces.ForceRefreshDrive;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.DriveLink;
import com.talvario.drivewell.types.groups.TripLabel;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.PathBuilder;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.ConnectionManager;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.Sp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Callers reach the shared instance through getInstance; the Otto subscriber registered by the
 * constructor also reaches it through static state.
 */
public class DrivesApiHandler {

    public static final String TAG = "DrivesApiHandler";
    /**
     * Set to true only after a bulk geocoding pass started for migration completes; until then
     * each full sync runs that pass.
     */
    public static final String MIGRATED_TO_DB_V_3 = "MIGRATED_TO_DB_V_3";
    /**
     * Written as true at the end of every checkCacheUpdates; while it is still false, every listed
     * drive is queued for download whatever link is saved for it.
     */
    public static final String MIGRATED_TO_DB_V_5 = "MIGRATED_TO_DB_V_5";
    public static final String DRIVES_END_POINT = "/api/v1/drives/";
    public static final String DRIVE_LABELS_END_POINT = "/api/v1/drive_labels/";
    /**
     * Query parameter carrying the start date derived from mNumberOfDaysToKeep, which limits the
     * server list to recent drives.
     */
    public static final String DRIVE_START_KEY = "trip_start_lb";
    public static final String AFTER_DATE_KEY = "after_date";
    public static final String USER_ID_KEY = "user_id";
    public static final String ORDERING_KEY = "ordering";
    /**
     * Preference key holding the display-language name that was in effect when drives were last
     * reverse-geocoded.
     */
    public static final String GEO_CODED_LANGUAGE = "com.talvario.drivewell.GEOCODED_LANGUAGE_APP";
    public static final String HIDE_KEY = "hide";
    public static final boolean SHOULD_PRINT_PURGED_DRIVE_IDS = false;
    /**
     * Gson type tokens capture the generic page and item types so JSON can be parsed into
     * ResultSegment of DriveLink or TripLabel.
     */
    public static final Type DRIVES_RESULT_SEGMENT_TYPE = new TypeToken<ResultSegment<DriveLink>>() {
    }.getType();
    public static final Type DRIVE_LINK_TYPE = new TypeToken<DriveLink>() {
    }.getType();
    public static final Type DRIVE_LABELS_RESULT_SEGMENT_TYPE = new TypeToken<ResultSegment<TripLabel>>() {
    }.getType();
    public static final Type DRIVE_LABEL_TYPE = new TypeToken<TripLabel>() {
    }.getType();
    // Minimum interval between two syncs of the server trip list.
    public static final long SYNC_BUFFER_TIME_MILLIS = 2000L;

    public static DrivesApiHandler mDrivesApiHandler;
    /**
     * Static so the bus subscriber can set it; shouldFetchTripList consumes it once and resets it.
     */
    public static boolean mShouldForceFetch = false;

    public Geocoder mGeoCoder;
    public GeocodeAdapter mGeocodeAdapter;
    /**
     * Locale the current Geocoder was built with; a different default locale makes
     * initGeoCodersIfRequired build a new one.
     */
    private Locale mGeoCoderLocale;

    public PassThruRequester mPassThruRequestor;

    /**
     * Last SDK trip list accepted for a sync; its size is compared with the next list, and
     * purgeDatabase keeps only drives listed here. Nulled when link fetching fails, so the next
     * nonzero SDK list always differs in size and triggers a refetch.
     */
    public List<ProcessedTripSummary> mTripListSdk;

    public Subscriber mSubscriber = null;

    /**
     * Filled page by page by fetchDriveLinks and replaced with an empty list once
     * updateSetWithDriveLinks has processed it.
     */
    public List<DriveLink> mDriveLinksResponseList = new ArrayList<>();
    /**
     * When greater than zero, the drives query is limited to this many days back.
     */
    public int mNumberOfDaysToKeep;

    /**
     * Cleared when a purge is scheduled and set again by purgeDatabase when no SDK list is
     * available, so a later sync schedules the purge again.
     */
    public boolean mShouldPurgeDatabase = true;

    public DbAccessLayer mDbAccessLayer;


    /**
     * Static, so the 2-second rate limit holds across instances; updated only when a sync passes
     * the prerequisites.
     */
    public static DateTime mLastSyncTime;

    public final Gson mGson = new Gson();
    /**
     * Monitor for the handshake between handleGeoCodeRefreshBlockingFashion, which waits, and
     * handleMigrationReverseGeoCoding, which notifies.
     */
    public final Object reverseGeoLock = new Object();

    /**
     * Condition flag for the wait on reverseGeoLock; set true when the bulk pass ends and reset to
     * false by the waiter afterwards.
     */
    public transient boolean releaseLock = false;

    /**
     * A set which holds the URLs of drives which need to be re-fetched from the server, i.e. new
     * drives or drives whose link has changed.
     */
    public Set<String> mChangedDrivesUrlSet;

    /**
     * A map which holds the list of changes URL which failed to be downloaded or parsed.
     */
    public Map<String, Boolean> mFailedDriveUrlMap;

    /**
     * Holds the subscriptions of per-drive downloads and purge queries.
     */
    public CompositeDisposable mCompositeDisposable;

    /**
     * Ids of all local drives collected for a purge; a non-empty set means a purge is under way,
     * so performTripPurge returns early.
     */
    public HashSet<String> mAllDriveIdsHashSetPurge;

    public final SharedPreferences mSharePref = Sp.get();

    /**
     * Refreshed from configuration on every onTripListChangedApp call; it gates per-drive
     * geocoding and deletion of geocode rows.
     */
    public boolean mIsReverseGeoCodingEnabled = true;

    /**
     * Pairs each API base path with the Gson types needed to parse a result page and a single item
     * from it.
     */
    public enum BaseEndPointsV1 {
        DRIVES(DRIVES_END_POINT, DRIVES_RESULT_SEGMENT_TYPE, DRIVE_LINK_TYPE),
        TRIP_LABELS(DRIVE_LABELS_END_POINT, DRIVE_LABELS_RESULT_SEGMENT_TYPE, DRIVE_LABEL_TYPE);

        public String mBaseUrl;
        public Type mResultType;

        public Type mItemType;

        BaseEndPointsV1(String base, Type resultType, Type itemType) {
            mBaseUrl = base;
            mResultType = resultType;
            mItemType = itemType;
        }

        public PathBuilder buildUrl() {
            return PathBuilder.make(mBaseUrl);
        }

        public Type getResultSegmentType() {
            return mResultType;
        }

        public String getUrlWithResource(final String resource) {
            return buildUrl()
                    .appendPathSegment(resource + "")
                    .build();
        }
    }

    /**
     * Field null checks create the collections; then the bus registration is scheduled on the
     * Android main thread, so the constructor returns before the subscriber is registered.
     */
    @SuppressLint("CheckResult")
    public DrivesApiHandler() {
        if (mChangedDrivesUrlSet == null) {
            mChangedDrivesUrlSet = new HashSet<>();
        }

        if (mFailedDriveUrlMap == null) {
            mFailedDriveUrlMap = new Hashtable<>();
        }

        if (mCompositeDisposable == null) {
            mCompositeDisposable = new CompositeDisposable();
        }

        if (mAllDriveIdsHashSetPurge == null) {
            mAllDriveIdsHashSetPurge = new HashSet<>();
        }

        // Reads "number_days_to_keep_trip", falling back to 30.
        mNumberOfDaysToKeep = Sp.getPreferenceAsPositiveInteger(mSharePref, 30, "number_days_to_keep_trip", "30");

        Completable.fromRunnable((Runnable) () -> {
            initBusOnMainThread();
        }).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> Log.i(TAG, "Bus successfully initialized"),
                        throwable -> CLog.e(TAG, "Unable to initialize Bus in Drives Handler", null));
    }

    /**
     * Recreates the container if needed; a null disposable is ignored.
     */
    private void addToCompositeDisposable(Disposable disposable) {
        if (mCompositeDisposable == null) {
            mCompositeDisposable = new CompositeDisposable();
        }
        if (disposable != null) {
            mCompositeDisposable.add(disposable);
        }
    }

    /**
     * Passes only with a network and at least 2000 ms since the last passing call. Example: last
     * pass at 10.0 s, call at 11.5 s gives 1500 < 2000 and returns false without touching the
     * stamp; a call at 12.1 s gives 2100, returns true and stamps 12.1 s.
     */
    private boolean areSyncPrerequisitesMet(Context context) {
        if (ConnectionManager.get(context).isAnyNetworkAvailable()) {
            // Rate limit the app to check for queue size and sync every 2 seconds
            if (mLastSyncTime != null && (new DateTime().getMillis() - mLastSyncTime.getMillis() < SYNC_BUFFER_TIME_MILLIS)) {
                return false;
            }
            // Update the last sync time here to set boundaries on rate limited sync calls
            mLastSyncTime = new DateTime();
            return true;
        }
        return false;
    }

    /**
     * Steps run in order: fetch all link pages, classify them into the changed set, start
     * downloads and a possible purge, then geocode if needed. A null profile skips the whole sync.
     */
    private void checkCacheUpdates(Profile profile) {

        if (profile == null) {
            return;
        }

        PathBuilder endPointBuilder = BaseEndPointsV1.DRIVES.buildUrl();

        endPointBuilder.appendQueryParameter(USER_ID_KEY, "" + profile.shortUserId);

        if (mNumberOfDaysToKeep > 0) {
            endPointBuilder.appendQueryParameter(DRIVE_START_KEY, Utils.getStartDate(mNumberOfDaysToKeep));
        }

        final String url = endPointBuilder.build();
        // A fresh map for each sync, so failures from earlier syncs are no longer retried;
        // downloads started in this pass record their failures here.
        mFailedDriveUrlMap = new Hashtable<>();
        // Blocks until every page is fetched or one fails, appending results to
        // mDriveLinksResponseList.
        fetchDriveLinks(url);
        boolean isEntireTripsSet = !mSharePref.getBoolean(MIGRATED_TO_DB_V_5, false);
        // A copy is passed because updateSetWithDriveLinks replaces the field at its end.
        updateSetWithDriveLinks(new ArrayList<>(mDriveLinksResponseList), isEntireTripsSet);
        getChangedDriveDetails();
        if (mIsReverseGeoCodingEnabled) {
            CLog.i(TAG, "Reverse GeoCoding enabled");
            checkReverseGeoCodingRequired();
        }
        // Written even if some downloads fail, so later syncs compare saved links instead of
        // queuing every drive.
        mSharePref.edit().putBoolean(MIGRATED_TO_DB_V_5, true).apply();
    }

    /**
     * The first run only records the current display language. Afterwards, a case-insensitive
     * mismatch such as stored "English" and current "Deutsch" resets geocode status and blocks on
     * a full refresh. Without a mismatch, the migration pass runs only while MIGRATED_TO_DB_V_3 is
     * unset.
     */
    private void checkReverseGeoCodingRequired() {
        boolean shouldRefreshGeo = false;
        String geoCodedLocaleApp = mSharePref.getString(GEO_CODED_LANGUAGE, null);
        String currentLocaleApp = Locale.getDefault().getDisplayLanguage();

        if (geoCodedLocaleApp == null) {
            mSharePref.edit().putString(GEO_CODED_LANGUAGE, currentLocaleApp).apply();
        } else {
            shouldRefreshGeo = !currentLocaleApp.equalsIgnoreCase(geoCodedLocaleApp);
            if (shouldRefreshGeo) {
                CLog.i(TAG, "User changed language from " + geoCodedLocaleApp + " to " + currentLocaleApp);
                mSharePref.edit().putString(GEO_CODED_LANGUAGE, currentLocaleApp).apply();
            }
        }

        if (shouldRefreshGeo) {
            mDbAccessLayer.resetGeoCodeStatus();
            CLog.i(TAG, " Performing bulk reverse geocoding due to locale changed");
            handleGeoCodeRefreshBlockingFashion(true);
        } else if (!mSharePref.getBoolean(MIGRATED_TO_DB_V_3, false)) {
            CLog.i(TAG, " Performing bulk reverse geocoding due to db migration");
            handleGeoCodeRefreshBlockingFashion(false);
        }
    }

    /**
     * The saved self link is what updateSetWithDriveLinks later compares with the listed detail
     * URL to detect a changed drive.
     */
    private void clearAndUpdateSharedPref(DriveV1 driveV1) {

        if (driveV1.driveLink != null && !TextUtils.isEmpty(driveV1.driveLink.self)) {
            mSharePref.edit().putString(driveV1.id, driveV1.driveLink.self).apply();
        } else {
            CLog.e(TAG, " Cannot find drivelink.self. This should not have happened", null);
        }
    }

    public static void enableForceFetchTrips() {
        mShouldForceFetch = true;
    }

    /**
     * Recursively download the drive links page by page. "next" provides the URL of the
     * following page, which is then used for another recursive call.
     */
    private synchronized void fetchDriveLinks(final String url) {
        try {
            final PassThruRequester.SynchronousResponse synchronousResponse = mPassThruRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, url,
                    null,
                    null,
                    null);

            // Only the HTTP code is checked; the body is parsed only after it matches the GET
            // success code.
            if (!isResponseValid(synchronousResponse)) {
                CLog.e(TAG, " fetchDriveLinks failed with code" + synchronousResponse.httpCode + " " + synchronousResponse.response, null);
                //Set Tripslist to null, should try to download trip list again next time
                mTripListSdk = null;
                return;
            }
            ResultSegment<DriveLink> driveLinkSegments = mGson.fromJson(synchronousResponse.response, DRIVES_RESULT_SEGMENT_TYPE);
            // A page without results ends paging and keeps the pages already collected.
            if (driveLinkSegments.results == null) {
                return;
            }
            mDriveLinksResponseList.addAll(driveLinkSegments.results);
            if (driveLinkSegments.next != null) {
                fetchDriveLinks(driveLinkSegments.next);
            }
        } catch (Exception e) {
            //Set Tripslist to null, should try to download trip list again next time
            mTripListSdk = null;
            CLog.e(TAG, " Failed when fetching drive links using V1 ", e);
        }
    }

    /**
     * Download the drive details for the corresponding URL
     *
     * @param url for the particular drive
     */
    private synchronized void fetchDrivesFromLinks(final String url) {


        if (url == null) {
            return;
        }
        CLog.i(TAG, "Requesting drive for " + url);

        addToCompositeDisposable(mPassThruRequestor.request(PassThruRequester.REQUEST_METHOD.GET, url,
                        null,
                        null,
                        null)
                        .subscribeOn(Schedulers.io())
                        .subscribe(response -> {
                            handleDriveDetailsResponse(response);
                        }, e -> {
                    CLog.e(TAG, " Unable to get drive: " + url, e);
                    updateFailedDrivesMap(url, false);
                }
        ));
    }

    /**
     * Starts an asynchronous download for each queued URL, then schedules a purge only if the
     * failed map is empty at this point.
     */
    private void getChangedDriveDetails() {
        for (final String url : mChangedDrivesUrlSet) {
            fetchDrivesFromLinks(url);
        }
        if (mFailedDriveUrlMap != null && mFailedDriveUrlMap.size() > 0) {
            return;
        }

        try {
            if (mShouldPurgeDatabase) {
                // The flag is cleared inside the task, so later syncs do not schedule another
                // purge unless purgeDatabase sets it back.
                Completable.fromRunnable((Runnable) () -> {
                    mShouldPurgeDatabase = false;
                    DrivesApiHandler.getInstance().performTripPurge();
                })
                        .subscribeOn(Schedulers.io())
                        .delay(1L, TimeUnit.SECONDS)
                        .subscribe();
            }
        } catch (Exception e) {
            CLog.e(TAG, "Unable to purge database trips", null);
        }

    }

    /**
     * Iterates over a copy of the keys because download callbacks add or remove entries in the
     * same map while the loop runs.
     */
    private void getFailedDriveDetails() {
        if (mFailedDriveUrlMap == null) {
            return;
        }
        final List<String> driveLinks = new ArrayList<>(mFailedDriveUrlMap.keySet());
        for (final String url : driveLinks) {
            fetchDrivesFromLinks(url);
        }
    }

    /**
     * Lazily creates the shared instance on first use.
     */
    public static DrivesApiHandler getInstance() {
        if (mDrivesApiHandler == null) {
            mDrivesApiHandler = new DrivesApiHandler();
        }
        return mDrivesApiHandler;
    }

    /**
     * Geocodes start and end separately: each success marks its status, and each failure
     * increments that end's try count. The drive is marked geo-synced only when both succeed.
     */
    private ReverseGeoCodes getReverseGeoCodesHelper(DriveV1 driveV1) {

        boolean isStartSuccessFul = driveV1.getGeoPosition(driveV1.start, mGeoCoder, true);
        boolean isEndSuccessFul = driveV1.getGeoPosition(driveV1.end, mGeoCoder, false);

        ReverseGeoCodes reverseGeoCodes = new ReverseGeoCodes(driveV1.id, driveV1.start, driveV1.end);
        if (isStartSuccessFul) {
            reverseGeoCodes.setStartGeoStatusSuccess();
        } else {
            CLog.e(TAG, " reverse geocoding start failed for " + driveV1.id, null);
            reverseGeoCodes.updateStartGeoStatusTries();
        }

        if (isEndSuccessFul) {
            reverseGeoCodes.setEndGeoStatusSuccess();
        } else {
            CLog.e(TAG, " reverse geocoding end failed for " + driveV1.id, null);
            reverseGeoCodes.updateEndGeoStatusTried();
        }

        if (isEndSuccessFul && isStartSuccessFul) {
            driveV1.setGeoSyncSuccess();
        }
        return reverseGeoCodes;
    }

    /**
     * Any code other than the GET success code, including other 2xx codes, counts as a failure.
     */
    private boolean isResponseValid(PassThruRequester.SynchronousResponse response) {
        return (response.httpCode == PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode());
    }

    /**
     * Parses one drive, stores its trip, events and waypoints, saves its self link, removes its
     * URL from the failed map and geocodes it with an asynchronous insert.
     */
    private synchronized void handleDriveDetailsResponse(final String response) {
        final DriveV1 driveV1 = mGson.fromJson(response, new TypeToken<DriveV1>() {
        }.getType());
        updateDatabaseLayer(driveV1);
        clearAndUpdateSharedPref(driveV1);

        // The drive was downloaded, so it no longer counts as failed
        if (driveV1.driveLink != null && driveV1.driveLink.self != null) {
            updateFailedDrivesMap(driveV1.driveLink.self, true);
        }

        if (mIsReverseGeoCodingEnabled) {
            handleReverseGeoCoding(driveV1, false);
        }
    }

    /**
     * The caller holds reverseGeoLock while subscribing, so the io worker blocks at its own
     * synchronized block until wait() releases the monitor. The worker then runs the pass, sets
     * releaseLock and notifies. The loop repeats the wait on spurious wakeups, and resetting
     * releaseLock afterwards prepares the handshake for the next run.
     */
    private void handleGeoCodeRefreshBlockingFashion(boolean geoCodedDuringLocaleChange) {
        try {
            synchronized (reverseGeoLock) {
                Completable.fromRunnable((Runnable) () -> {
                    handleMigrationReverseGeoCoding();
                }).subscribeOn(Schedulers.io())
                        .subscribe(() -> {
                            // Only the migration run sets MIGRATED_TO_DB_V_3; a locale refresh
                            // leaves it unchanged.
                            if (geoCodedDuringLocaleChange) {
                                CLog.i(TAG, " Operation Complete on locale refresh");
                            } else {
                                CLog.i(TAG, " Operation Complete on db migration");
                                mSharePref.edit().putBoolean(DrivesApiHandler.MIGRATED_TO_DB_V_3, true).apply();
                            }

                        }, throwable -> {
                            CLog.e(TAG, " Error when refreshing all reverse geocodes. Was Locale change initiated " + geoCodedDuringLocaleChange, null);

                        });
                while (!releaseLock) {
                    reverseGeoLock.wait();
                }
            }
        } catch (Exception interruptedException) {
            CLog.e(TAG, " Error when locking on reverse geo code" + interruptedException.getMessage(), null);
        }
        releaseLock = false;
    }

    /**
     * Loads every stored trip synchronously and geocodes each one with synchronous inserts while
     * holding reverseGeoLock.
     */
    private void handleMigrationReverseGeoCoding() {
        synchronized (reverseGeoLock) {
            try {
                if (mDbAccessLayer != null) {
                    List<DriveV1> listDrivers = mDbAccessLayer.getAllTripsSynchronous();

                    CLog.i(TAG, "Initiating request to get data for " + listDrivers.size() + " drives");

                    for (int j = 0; j < listDrivers.size(); j++) {
                        handleReverseGeoCoding(listDrivers.get(j), true);
                    }
                }
            } finally {
                // This is set even when mDbAccessLayer is null or the pass throws. Otherwise the
                // caller waiting in handleGeoCodeRefreshBlockingFashion would never wake up.
                releaseLock = true;
                reverseGeoLock.notifyAll();
            }
        }
    }

    /**
     * Does nothing until initGeoCodersIfRequired has created mGeoCoder. geoSyncRequested chooses a
     * synchronous insert, used for the bulk pass, or an asynchronous one, used for single
     * downloads.
     */
    private synchronized void handleReverseGeoCoding(DriveV1 driveV1, boolean geoSyncRequested) {
        if (mGeoCoder != null) {
            ReverseGeoCodes reverseGeoCodes = getReverseGeoCodesHelper(driveV1);

            if (mGeocodeAdapter != null) {

                // The long display text is added only when the adapter exists and returns non-null
                // text.
                CharSequence reverseGeoCodedText = mGeocodeAdapter.getGeoLocation(driveV1.start, driveV1.end, GeocodeAdapter.Length.LONG);
                if (reverseGeoCodedText != null) {
                    reverseGeoCodes.setReverseGeoCodedText(reverseGeoCodedText.toString());
                    CLog.i(TAG, "Reverse GeoCoded string is " + reverseGeoCodedText.toString());
                }
            }

            if (geoSyncRequested) {
                mDbAccessLayer.insertReverseGeoCodingDataSynchronous(reverseGeoCodes);
            } else {
                mDbAccessLayer.insertReverseGeoCodingData(reverseGeoCodes);
            }
        }
    }

    /**
     * Registers the subscriber once; later calls find it already set.
     */
    private void initBusOnMainThread() {
        if (mSubscriber == null) {
            mSubscriber = new Subscriber();
            BusProvider.bus.register(mSubscriber);
        }
    }

    private void initDatabaseAccessLayerIfRequired(Application application) {
        if (mDbAccessLayer == null) {
            mDbAccessLayer = new DbAccessLayer(application);
        }
    }

    private void initRequestAndDb(Context context, Application application) {
        getPassThruRequestor(context);
        if (mDbAccessLayer == null) {
            mDbAccessLayer = new DbAccessLayer(application);
        }
    }

    /**
     * Example: a Geocoder built for English is replaced when the default locale becomes
     * Locale.FRANCE, so addresses come back in French.
     */
    private void initGeoCodersIfRequired(Context context) {
        if (mGeoCoder == null || !Locale.getDefault().equals(mGeoCoderLocale)) {
            mGeoCoderLocale = Locale.getDefault();
            mGeoCoder = new Geocoder(context, mGeoCoderLocale);
        }
        if (mGeocodeAdapter == null) {
            mGeocodeAdapter = new GeocodeAdapter(context);
        }
    }

    /**
     * Skipped while a purge is under way, when the set is non-empty. Each list of trips the
     * flowable emits adds every local id to the set and then calls purgeDatabase.
     */
    private void performTripPurge() {

        if (mDbAccessLayer == null || mAllDriveIdsHashSetPurge == null) {
            return;
        }
        if (mAllDriveIdsHashSetPurge.size() > 0) {
            return;
        }

        addToCompositeDisposable(mDbAccessLayer.getAllTripsAsFlowable()
                .subscribeOn(Schedulers.io())
                .subscribe(trips -> {
                    try {
                        for (final DriveV1 driveV1 : trips) {
                            mAllDriveIdsHashSetPurge.add(driveV1.id);
                        }
                        purgeDatabase();
                    } catch (Exception e) {
                        CLog.e(TAG, "Failed to get driveIds from local database", e);
                    }
                })
        );
    }

    private void printDrivesToPurge() {
        if (mAllDriveIdsHashSetPurge == null) {
            return;
        }
        Iterator<String> toPurgeIterator = mAllDriveIdsHashSetPurge.iterator();
        // Logs the count followed by one id per line.
        StringBuilder driveIdBuilder = new StringBuilder("Number of Drives to purge: ").append(mAllDriveIdsHashSetPurge.size()).append("\n");
        while (toPurgeIterator.hasNext()) {
            driveIdBuilder.append(toPurgeIterator.next()).append("\n");
        }
        CLog.i(TAG, driveIdBuilder.toString());
    }

    /**
     * A pending force flag always wins and is consumed. Otherwise a fetch happens when the SDK
     * size is nonzero and differs from the last accepted list: local 12 and SDK 13 fetches, SDK 0
     * never does, and a null local list counts as 0.
     */
    private boolean shouldFetchTripList(final int sdkSize, Context context) {
        if (mShouldForceFetch) {
            mShouldForceFetch = false;
            return true;
        } else {
            int localTripListSize = 0;
            if (mTripListSdk != null) {
                localTripListSize = mTripListSdk.size();
            }
            CLog.i(TAG, " Local Trip List Size: " + localTripListSize + " Sdk Trip List Size: " + sdkSize);
            return sdkSize != 0 && sdkSize != localTripListSize;
        }
    }

    /**
     * Trip, events and waypoints are written as three separate inserts.
     */
    private void updateDatabaseLayer(final DriveV1 driveV1) {
        mDbAccessLayer.insertTrip(driveV1);
        mDbAccessLayer.insertEventsList(driveV1.getCombinedV1Event());
        mDbAccessLayer.insertWayPointsList(driveV1.getCombinedV1WayPoints());
    }

    /**
     * shouldPop removes the URL if present; otherwise the URL is recorded with value false. A null
     * URL or map is ignored.
     */
    private synchronized void updateFailedDrivesMap(String url, boolean shouldPop) {
        if (url == null || mFailedDriveUrlMap == null) {
            return;
        }
        if (shouldPop && mFailedDriveUrlMap.containsKey(url)) {
            mFailedDriveUrlMap.remove(url);
        } else if (!shouldPop) {
            mFailedDriveUrlMap.put(url, false);
        }
    }

    /**
     * Update the local cache with the latest drives that requires to be updated
     *
     * @param driveLinks       drivelinks downloaded from the server
     * @param isEntireTripsSet boolean indicating whether all trips should be included
     */
    private void updateSetWithDriveLinks(final List<DriveLink> driveLinks, boolean isEntireTripsSet) {

        // Snapshot taken once before the loop, so type checks see the values stored at the start.
        final Map<String, ?> storedPreferenceMap = mSharePref.getAll();

        for (int i = 0; i < driveLinks.size(); i++) {
            final DriveLink driveLink = driveLinks.get(i);
            if (driveLink == null || driveLink.id == null) {
                CLog.e(TAG, "DriveLink Object is null for current drive. Skipping current drive", null);
            } else if (driveLink.links == null) {
                CLog.e(TAG, "_links is null for current drive. Skipping current drive", null);
            } else if (TextUtils.isEmpty(driveLink.links.detail)) {
                CLog.e(TAG, "_links.detail is null for current drive. Skipping current drive", null);
            } else if (isEntireTripsSet || !mSharePref.contains(driveLink.id)) {
                mChangedDrivesUrlSet.add(driveLink.links.detail);
            } else {
                // clear old Long values that an earlier cache format stored under the drive id
                if (storedPreferenceMap.get(driveLink.id) instanceof Long) {
                    // commit runs synchronously, so the getString below does not meet the Long
                    // value, which SharedPreferences.getString would reject with a
                    // ClassCastException.
                    mSharePref.edit().remove(driveLink.id).commit();
                    CLog.i(TAG, "Removed old long cache value from shared pref");
                }
                final String savedLink = mSharePref.getString(driveLink.id, "");
                if (!TextUtils.isEmpty(savedLink) && !savedLink.equals(driveLink.links.detail)) {
                    deleteExistingData(driveLink.id);
                    mChangedDrivesUrlSet.add(driveLink.links.detail);
                }
            }
        }

        // Reset so the next sync starts from an empty page list.
        mDriveLinksResponseList = new ArrayList<>();
    }

    /**
     * Removes the trip, its events and waypoints, and its geocode rows when geocoding is enabled.
     */
    public void deleteExistingData(String driveId) {
        CLog.i(TAG, "version changed for drive " + driveId);
        mDbAccessLayer.deleteSingleDrive(driveId);
        mDbAccessLayer.deleteEventForDrive(driveId);
        mDbAccessLayer.deleteWayPointForDrive(driveId);
        if (mIsReverseGeoCodingEnabled) {
            mDbAccessLayer.deleteGeoCodeDataSingleDrive(driveId);
        }
    }

    /**
     * Lazily create the pass thru requester used to talk to the server
     *
     * @param context context used to create the requester
     * @return instance of PassThruRequester
     */
    public PassThruRequester getPassThruRequestor(Context context) {
        if (mPassThruRequestor == null) {
            mPassThruRequestor = new PassThruRequester(context);
        }
        return mPassThruRequestor;
    }

    /**
     * Main entry for the UI to notify that a new trip list has been added locally to the user. At
     * this stage , the app needs to determine whether there is actually a new trip list that
     * needs to be requested from the server, if yes then the app proceeds and requests it.
     *
     * @param tripListSdk trip summary list from the local sdk cache
     * @param profile     user profile from the local sdk cache
     * @param context     context used for network and geocoding access
     */
    public void onTripListChangedApp(List<ProcessedTripSummary> tripListSdk, Profile profile, Context context, Application application) {

        mIsReverseGeoCodingEnabled = ConfigUtils.isReverseGeoCodingEnabledV1(context);

        if (!areSyncPrerequisitesMet(context)) {
            return;
        }

        // When no list fetch is needed, URLs that failed earlier are still retried if any remain.
        if (!shouldFetchTripList(tripListSdk.size(), context)) {
            if (mFailedDriveUrlMap != null && mFailedDriveUrlMap.size() > 0) {
                // initializing database
                getPassThruRequestor(context);
                initDatabaseAccessLayerIfRequired(application);
                getFailedDriveDetails();
            }
            return;
        }

        // Stored before checkCacheUpdates so a later purge compares against this list.
        mTripListSdk = tripListSdk;
        getPassThruRequestor(context);
        initDatabaseAccessLayerIfRequired(application);
        this.initGeoCodersIfRequired(context);
        checkCacheUpdates(profile);
    }


    /**
     * Deletes local drives missing from the SDK list: with local {a,b,c} and SDK {a,c}, only b is
     * deleted. The set is then cleared so performTripPurge can run again. With no SDK list, it
     * only sets the flag so a later sync schedules a purge.
     */
    public void purgeDatabase() {
        if (mTripListSdk == null) {
            mShouldPurgeDatabase = true;
            return;
        }
        // keep the drives still present in the sdk trip list, delete the rest
        for (final ProcessedTripSummary tripSummary : new ArrayList<>(mTripListSdk)) {
            mAllDriveIdsHashSetPurge.remove(tripSummary.driveId);
        }
        mDbAccessLayer.deleteMultipleTrips(new HashSet<>(mAllDriveIdsHashSetPurge));
        mAllDriveIdsHashSetPurge.clear();
    }

    /**
     * Sync fetched drive for the particular drive being fetched
     *
     * @param response  response for the drive being fetched
     * @param etagUpate callback for handling the forced etag update respose
     */
    public synchronized void syncForcedFetchDriveDetails(String response, ForceRefreshDrive etagUpate) {

        final DriveV1 driveV1 = mGson.fromJson(response, new TypeToken<DriveV1>() {
        }.getType());
        if (mDbAccessLayer != null) {
            mDbAccessLayer.insertDriveDataSynchronous(driveV1);
            if (mSharePref.getAll().get(driveV1.id) instanceof Long) {
                mSharePref.edit().remove(driveV1.id).commit();
            }
            clearAndUpdateSharedPref(driveV1);

            // The drive was downloaded, so it no longer counts as failed
            if (driveV1.driveLink != null && driveV1.driveLink.self != null) {
                updateFailedDrivesMap(driveV1.driveLink.self, true);
            }

            if (mIsReverseGeoCodingEnabled) {
                handleReverseGeoCoding(driveV1, false);
            }

            if (etagUpate != null) {
                etagUpate.handleForceRefresh();
            }
        }
    }

    /**
     * Otto delivers UserTransportationMode events here, so the next onTripListChangedApp call
     * refetches the list whatever the sizes are.
     */
    private static class Subscriber {
        public Subscriber() {
        }

        @Subscribe
        public void onTransportModeChanged(UserTransportationMode transportationMode) {
            enableForceFetchTrips();
        }
    }
}
