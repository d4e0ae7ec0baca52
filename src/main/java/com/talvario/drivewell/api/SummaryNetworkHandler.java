/*
 * Fetches a user's trip-metrics summary from the backend, stores the raw JSON response in a file
 * cache, and then tells registered SummarySubscriber instances that new data is available.
 * Requests are driven by bus events in the inner Subscriber. A newly loaded profile sets the user
 * id and requests a summary. Transport-mode changes and a changed trip count also set
 * hasTripDetailsChanged, so the one-second throttle in isSyncRequired is skipped. A body is saved
 * only when its hash differs from the last saved one, and de-registration clears the user id, hash
 * and trip count so the next user starts fresh.
 */
package com.talvario.drivewell.api;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.managers.DataCacheManager;
import com.talvario.drivewell.managers.SummarySubscriber;
import com.talvario.drivewell.util.PathBuilder;
import com.talvario.sdk.CLog;
import com.talvario.sdk.ConnectionManager;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.UserTransportationMode;

import com.squareup.otto.Subscribe;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;

/**
 * This class manages fetching of summaries from backend and caching it in local file cache.
 */
public class SummaryNetworkHandler {

    /**
     * Class specific log tag.
     */
    public static final String TAG = "SummaryNetworkHandler";

    /**
     * Filename holding latest successful user summary call to API.
     */
    public static final String SUMMARIES_CACHE_FILENAME = "summaries_api.json";

    /**
     * Time in milliseconds where we suppress all the summary calls if one call has been made. We
     * watch out for consequent calls being made for 1 second after one call.
     */
    public static final long DELAY_LAST_SYNC = 1000L;

    /**
     * First two path segments of the summary endpoint; buildUrl appends them in this order before
     * the user id.
     */
    public static final String SEGMENT = "api/v1";

    public static final String SEGMENT_TYPE = "usertripmetrics";

    /**
     * Builds the endpoint URL for GET requests
     */
    private String buildUrl(long shortUserId) {
        // Starts from an empty base and appends three segments, the last being the id in decimal;
        // for id 42 the segments are api/v1, usertripmetrics and 42.
        return PathBuilder.make("")
                .appendPathSegment(SEGMENT)
                .appendPathSegment(SEGMENT_TYPE)
                .appendPathSegment("" + shortUserId)
                .build();
    }

    /**
     * Backed by a static field, so every instance shares it; until a changed response is saved it
     * holds the time the class was initialised.
     */
    public static Date getLastUpdatedDate() {
        return mLastUpdated;
    }

    /**
     * Base of the geometric backoff in seconds, read from the client config when the manager
     * exists and has the key, otherwise 2.
     */
    private int getDefaultBaseTimeInterval() {
        String defaultIntervalKey = mApplication.getString(R.string.mobile_config_key_geometric_backoff_base_time);
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(
                defaultIntervalKey)) {
            return DwApplication.mClientConfigManager.getInteger(defaultIntervalKey);
        } else {
            return 2;
        }
    }

    /**
     * Number of backoff steps, derived from the configured maximum interval or 5 when no config
     * value is available; the logarithm is always base 2, whatever base getDefaultBaseTimeInterval
     * returns.
     */
    private int getDefaultMaxTimeIntervalPower() {
        String maxIntervalKey = mApplication.getString(
                R.string.mobile_config_key_geometric_backoff_max_time_interval);
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(
                maxIntervalKey)) {
            int maxInterval = DwApplication.mClientConfigManager.getInteger(maxIntervalKey);
            // Truncates the base-2 logarithm of the configured maximum wait, so a configured 40
            // gives log2(40) ≈ 5.32 and therefore 5.
            return (int) (Math.log(maxInterval) / Math.log(2.0));
        } else {
            return 5;
        }
    }

    /**
     * Registers this handler's subscriber on the event bus.
     */
    private void initBusProvider() {
        // Creates a fresh inner Subscriber whose handlers act on this handler's fields; the
        // constructor schedules this call on the Android main thread.
        BusProvider.bus.register(new Subscriber());
    }

    /**
     * Throttle shared by both request paths. A pending hasTripDetailsChanged forces a sync and is
     * consumed; otherwise a request within DELAY_LAST_SYNC of the last recorded one is refused.
     * With the last sync at 10000 ms, a call at 10500 returns false, and one at 11000 returns true
     * and records 11000. Synchronized so bus and io-thread callers read and update the flag and
     * timestamp together.
     */
    private synchronized boolean isSyncRequired() {
        DateTime now = new DateTime();

        if (hasTripDetailsChanged) {
            // explicit request after trip details changed
            hasTripDetailsChanged = false;
            // The forced path leaves mLastSyncTimeAsMillis untouched, so a following unforced call
            // is still measured from the previous recorded sync.
            return true;
        } else if (mLastSyncTimeAsMillis != -1 && now.getMillis() - mLastSyncTimeAsMillis
                < DELAY_LAST_SYNC) {
            // do not allow trip list sync to get bombarded with requests.
            return false;
        }

        mLastSyncTimeAsMillis = new DateTime().getMillis();
        return true;
    }

    /**
     * Initiates local UI change update notification to all subscribers who subscribed to this class.
     */
    private void notifySubscribers() {

        if (mSummarySubscribers == null) {
            return;
        }

        // Iterating the CopyOnWriteArrayList walks a snapshot, so subscribers added during
        // notification do not disturb the loop.
        for (SummarySubscriber subscriber : mSummarySubscribers) {
            if (subscriber != null) {
                subscriber.notifyOnSummaryDataChanged();
            }
        }
    }

    /**
     * The response is stored verbatim rather than parsed, and subscribers are notified only after
     * the save returns.
     */
    private synchronized void parseResponse(String response) {
        try {
            mCacheManager.saveJsonData(response, SUMMARIES_CACHE_FILENAME);
            notifySubscribers();

        } catch (Exception entityParseException) {
            // Callers set mLastResponseHash before calling here, so clearing it after a failed
            // save lets the same body be saved on the next attempt instead of being skipped as a
            // duplicate.
            mLastResponseHash = -1;
            CLog.e(TAG, entityParseException.getLocalizedMessage(),
                    entityParseException);
        }
    }

    /**
     * With the id back at -1, the synchronous fetch returns early and the transport and trip
     * handlers ignore events until a profile loads. Clearing the hash and trip count makes the
     * next user's first response and trip list count as changes.
     */
    private void resetFlagsOnDeAuth() {
        this.mShortUserId = -1;
        mLastResponseHash = -1;
        tripListSize = -1;
    }

    private synchronized void setLastUpdated(Date lastUpdated) {
        SummaryNetworkHandler.mLastUpdated = lastUpdated;
    }

    /**
     * Blocking variant used when the trip count is unchanged; it requests on the calling thread,
     * which is why the bus handler runs it on the io scheduler. It needs a positive user id and a
     * passed throttle. Non-success codes, empty bodies and exceptions are only logged, with no
     * retry.
     */
    public void fetchSummaryDataSynchronous() {
        if (mShortUserId <= 0) {
            return; // not authenticated
        }

        if (!isSyncRequired()) {
            return;
        }

        String functionUrl = buildUrl(mShortUserId);

        try {
            PassThruRequester.SynchronousResponse resp = mPassThruRequestor.synchronousRequest(
                    PassThruRequester.REQUEST_METHOD.GET, functionUrl, null, null, null);

            if (resp.httpCode == PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
                String response = resp.response;

                if (!TextUtils.isEmpty(response)) {
                    CLog.i(TAG, "Received successful response for user summary at "
                            + new DateTime());

                    int hash = response.hashCode();

                    // Only a body whose hash differs from the last saved one is cached, followed
                    // by notification and a new last-updated time; an identical body changes
                    // nothing.
                    if (mLastResponseHash == -1 || mLastResponseHash != hash) {
                        mLastResponseHash = hash;
                        parseResponse(response);
                        setLastUpdated(new Date());
                    }
                }
            } else {
                // TODO: Handle server errors
                CLog.e(TAG,
                        "Failed to retrieve user summary - request code " + resp.httpCode, null);
            }
        } catch (Exception e) {
            CLog.e(TAG, " Failed to retrieve user summary", e);
        }
    }

    /**
     * Seeds the id from outside; once any id is known this does nothing.
     */
    public void forceRefreshProfileId(long bruteForceProfileId) {
        // only takes the given id when no user id is known yet
        if (mShortUserId == -1) {
            this.mShortUserId = bruteForceProfileId;
        }
    }

    /**
     * Asynchronous fetch for the given id. It returns at once when there is no network or the
     * throttle refuses. Otherwise it retries failures with backoff and repeats the request while
     * the server returns the same body, and the subscriber lambda saves changed bodies through
     * parseResponse.
     */
    @SuppressLint("CheckResult")
    public void requestSummaries(long profileId) {
        if (!ConnectionManager.get(mApplication).isAnyNetworkAvailable()) {
            CLog.i(TAG, "No Connection Available");
            return;
        }

        String functionUrl = buildUrl(profileId);

        if (!isSyncRequired()) {
            return;
        }

        // Per-call state shared by the operators and the subscriber: the flag records whether the
        // latest body matched the cached one, lastError keeps the newest failure, and logBuilder
        // collects timing entries.
        AtomicBoolean repeatedResponseFlag = new AtomicBoolean(false);
        AtomicReference<Throwable> lastError = new AtomicReference<>();

        StringBuilder logBuilder = new StringBuilder();

        // Failed requests are retried after base^i seconds for i from 0 up to the max power. With
        // the defaults 2 and 5 the waits are 1, 2, 4, 8 and 16 seconds. After the last wait, a
        // further failure is passed on to the error handler.
        mPassThruRequestor.request(PassThruRequester.REQUEST_METHOD.GET, functionUrl, null, null, null).subscribeOn(
                Schedulers.io()).retryWhen(
                o -> o.doOnNext(lastError::set).zipWith(Observable.range(0, getDefaultMaxTimeIntervalPower() + 1),
                        SummaryNetworkHandler::passThroughIntegerOnError).flatMap(integer -> {
                    // doOnNext stores each failure just before it reaches here, so the error
                    // re-emitted is the latest one; the range's extra value is what lets this
                    // branch be reached at all.
                    if (integer >= getDefaultMaxTimeIntervalPower()) {
                        return Observable.<Long>error(lastError.get());
                    }
                    CLog.i(TAG, " Retry time: " + integer);
                    return Observable.timer((long) Math.pow(getDefaultBaseTimeInterval(), integer),
                            TimeUnit.SECONDS);
                })).repeatWhen(
                completedObservable -> completedObservable.zipWith(
                        Observable.range(0, getDefaultMaxTimeIntervalPower()),
                        SummaryNetworkHandler::passThroughInteger).flatMap(integer -> {
                    // Runs each time a request completes; the subscriber's onNext has already set
                    // the flag for that body. An unchanged body schedules another request after
                    // base^i seconds for i from 0 to max power minus 1, which with the defaults is
                    // 1, 2, 4, 8 and 16 seconds, and exhausting the range ends the repeats.
                    if (repeatedResponseFlag.get()) {
                        long logTime = System.currentTimeMillis() / 1000;
                        // Each entry is the expected time of the next request in epoch seconds
                        // plus its repeat number; with logTime 1000, base 2 and i 2 it appends
                        // 1004:3 and a tab.
                        logBuilder.append(logTime + (long) Math.pow(getDefaultBaseTimeInterval(),
                                integer));
                        logBuilder.append(":");
                        logBuilder.append(integer + 1);
                        logBuilder.append(
                                "\t"); // a tab between different logged segments and colon to identify segment and retry count
                        return Observable.timer((long) Math.pow(getDefaultBaseTimeInterval(),
                                integer), TimeUnit.SECONDS);
                    } else {
                        CLog.i(TAG, new StringBuilder(" Logged Times: ")
                                .append(logBuilder.toString())
                                .toString());
                        // A changed body stops repeating, since emitting nothing means no
                        // resubscription, and the collected log is written once.
                        return Observable.empty();
                    }
                })).subscribe(s -> {
            // Empty bodies are ignored and leave the flag as the previous response set it.
            if (!TextUtils.isEmpty(s)) {
                int hash = s.hashCode();
                long logTime = System.currentTimeMillis() / 1000;

                if (mLastResponseHash == -1 || mLastResponseHash != hash) {
                    mLastResponseHash = hash;
                    parseResponse(s);
                    // Clearing the flag makes the next completion end the repeat loop.
                    repeatedResponseFlag.set(false);
                    CLog.i(TAG, " Received successful Response at " + logTime);
                    setLastUpdated(new Date());
                } else {
                    /* record identical responses so the request is repeated */
                    logBuilder.append(logTime);
                    logBuilder.append(":");
                    logBuilder.append("0");
                    logBuilder.append(
                            "\t"); // a tab between different logged segments and colon to identify segment and retry count
                    // Read by the repeat handler when this request completes, where it schedules
                    // another request after the next backoff wait.
                    repeatedResponseFlag.set(true);
                }
            }
        }, e -> CLog.e(TAG, new StringBuilder("Error making summary request")
                .append(e.getMessage())
                .toString(), e));
    }

    /**
     * Appends without a duplicate check, so a subscriber added twice is notified twice.
     */
    public void subscribeToSummaryChanges(SummarySubscriber summarySubscriber) {
        this.mSummarySubscribers.add(summarySubscriber);
    }

    /**
     * Bus listener registered by initBusProvider; its handlers read and write the outer handler's
     * id, flag and trip count.
     */
    private class Subscriber {

        @Subscribe
        public void onAuthStateChange(AuthStateChange transition) {
            // Only de-registration resets state; other auth transitions are ignored.
            if (transition == AuthStateChange.DEREGISTERED) {
                resetFlagsOnDeAuth();
            }
        }

        @Subscribe
        public void onProfileLoaded(Profile data) {
            // Requests only for a cached or successful profile whose id differs from the current
            // one, so repeated events for the same user do not refetch. The request still passes
            // through the throttle, because the forcing flag is not set.
            if ((data.isCached() || data.isSuccess) && data.shortUserId
                    != mShortUserId) {
                CLog.i(TAG, "onProfileLoaded()");
                mShortUserId = data.shortUserId;
                requestSummaries(mShortUserId);
            }


        }

        @Subscribe
        public void onTransportModeChanged(UserTransportationMode wheelsData) {

            if (mShortUserId == -1) {
                return;
            }
            CLog.i(TAG, "onTransportModeChanged()");
            // Setting the flag lets this request through isSyncRequired even within the throttle
            // window.
            hasTripDetailsChanged = true;
            requestSummaries(mShortUserId);
        }

        @Subscribe
        public void onTripListChanged(TripList trips) {

            if (mShortUserId == -1) {
                 /*
                - trip list might have arrived before summary data profile id
                    becomes available
                - do not request summary data when profile id is not retrieved
                - trip-list might still be in cached stage, when there is no profile id found.
                */
                return;
            }

            // Empty trip lists are ignored. Because tripListSize starts at -1, the first non-empty
            // list always counts as a change and forces an asynchronous request. A list of the
            // same size instead runs the throttled blocking fetch, and only if the application
            // enables summary calls.
            if (trips.trips.size() > 0) {
                if (tripListSize != trips.trips.size()) {

                    hasTripDetailsChanged = true;
                    tripListSize = trips.trips.size();
                    requestSummaries(mShortUserId);

                } else {

                    if (!mApplication.isSummaryCallEnabled()) {
                        return;
                    }

                    // The blocking fetch is moved to the io scheduler, and its failures are logged
                    // by the error callback.
                    Completable.fromRunnable((Runnable) SummaryNetworkHandler.this::fetchSummaryDataSynchronous)
                            .subscribeOn(Schedulers.io())
                            .subscribe(() -> {
                            }, e -> {
                                CLog.e(TAG,
                                        " Error on getting summary data in sync manner when trip list changed ",
                                        e);
                            });
                }
            }
        }
    }

    /**
     * Used for holding onto subscribers of this class
     */
    public List<SummarySubscriber> mSummarySubscribers;

    public DataCacheManager mCacheManager;

    public final DwApplication mApplication;

    public final PassThruRequester mPassThruRequestor;

    /**
     * Bus registration is scheduled on the Android main thread rather than done inline, and the
     * subscriber list is created afterwards.
     */
    @SuppressLint("CheckResult")
    public SummaryNetworkHandler(DwApplication application) {
        CLog.i(TAG, " Summary Network Handler Initialized");
        this.mApplication = application;
        this.mPassThruRequestor = PassThruRequester.get(application);
        this.mCacheManager = DataCacheManager.getDataCacheManagerInstance(application);

        Completable.fromRunnable((Runnable) this::initBusProvider).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> CLog.v(TAG, "Subscribed to bus successfully"),
                        throwable -> CLog.e(TAG,
                                "Error when subscribing to BUS", throwable));

        mSummarySubscribers = new CopyOnWriteArrayList<>();
    }

    /**
     * zipWith combiners for retryWhen and repeatWhen that drop the error or completion item and
     * keep the range value used as the backoff exponent.
     */
    public static Integer passThroughIntegerOnError(Throwable o, Integer integer) {
        return integer;
    }

    public static Integer passThroughInteger(Object o, Integer integer) {
        return integer;
    }

    /**
     * Time when the last user summary was requested.
     */
    public long mLastSyncTimeAsMillis = -1;

    /**
     * Time when last user summary received and cached a successful response
     */
    public static Date mLastUpdated = new Date();

    /**
     * Holds onto user profile id.
     */
    public long mShortUserId = -1;

    /**
     * Set by bus handlers to force the next isSyncRequired check to pass, which consumes it.
     */
    public boolean hasTripDetailsChanged = false;

    /**
     * Size of the last non-empty trip list that triggered a request; -1 means none has been seen
     * since start or de-registration.
     */
    public int tripListSize = -1;

    /**
     * String hashCode of the last body passed to parseResponse; -1 means none and is restored
     * after a failed save or de-registration.
     */
    public int mLastResponseHash = -1;
}
