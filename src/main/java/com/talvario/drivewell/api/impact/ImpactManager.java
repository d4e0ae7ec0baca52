/*
 * Keeps detected impacts in a main priority queue, a retry queue and a list of impacts awaiting
 * server verification, each mirrored to its own JSON cache file through DataCacheManager so they
 * survive a restart. The constructor builds the config from a remote setting with resource
 * defaults, then reloads the three caches, dropping expired queued impacts. offerImpact admits a
 * new impact only when nothing at the head of the queues outranks it, clearing both queues first.
 * verifyImpact schedules background work that sends the user's answer, moves the impact to the
 * processing list and clears the queues. Retry notification count and time live in shared
 * preferences, and a deregistration event clears the queues and the data cache.
 */
package com.talvario.drivewell.api.impact;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.talvario.drivewell.R;
import com.talvario.drivewell.managers.DataCacheManager;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.util.Sp;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java9.util.stream.StreamSupport;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

import java9.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ImpactManager {

    public static final String TAG = "ImpactManager";

    /**
     * The three cache files hold the main queue, the retry queue and the processing list, each as
     * a JSON array of Impact.
     */
    public static final String CACHE_FILE_NAME = "impacts.json";
    public static final String RETRY_CACHE_FILE_NAME = "retry_impacts.json";
    public static final String PROCESSING_CACHE_FILE_NAME = "processing_impacts.json";
    /**
     * Relative path; updateImpact appends the impact id as one path segment, so id 42 gives
     * /api/v1/crash_alerts/42.
     */
    public static final String IMPACT_ENDPOINT = "/api/v1/crash_alerts";

    // DEFAULT RETRY SETTINGS
    public static final int BACKOFF_DELAY_MIN = 30;  // 30 mins
    /**
     * Shared preference keys for the ISO string of the last retry notification time (empty after a
     * reset) and the count of retry notifications sent, which indexes the configured retry
     * intervals.
     */
    public static final String PREF_LAST_IMPACT_RETRY_NOTIFICATION = "PREF_LAST_IMPACT_RETRY_NOTIFICATION";
    public static final String PREF_IMPACT_RETRY_NOTIFICATION_COUNT = "PREF_IMPACT_RETRY_NOTIFICATION_COUNT";

    /**
     * Set by getInstance on its first call and returned unchanged on later calls.
     */
    public static ImpactManager instance;

    public final DataCacheManager cacheManager;
    public final WorkManager workManager;

    /**
     * Emits true each time addImpact queues an unexpired impact; handed out as an Observable by
     * impactListener.
     */
    public final Subject<Boolean> impactSubject = PublishSubject.create();

    /**
     * Both queues order by ImpactComparator, so peek returns the impact it ranks first; the
     * capacity of 1 only sizes the initial backing array.
     */
    public final PriorityQueue<Impact> queue = new PriorityQueue<>(1, new ImpactComparator());
    public final PriorityQueue<Impact> retryQueue = new PriorityQueue<>(1, new ImpactComparator());
    /**
     * Synchronized wrapper; the traversal and serialization below lock on the list itself, which
     * the wrapper needs for iteration.
     */
    public final List<Impact> processingImpacts = Collections.synchronizedList(new ArrayList<>());
    public final ImpactConfig config;

    /**
     * The config must exist before the queues load, because loadQueue filters through
     * isExpiredImpact, which reads the configured expiration.
     */
    public ImpactManager(Context context) {
        cacheManager = DataCacheManager.getDataCacheManagerInstance(context);
        workManager = WorkManager.getInstance(context);
        config = getConfigs(context);

        loadQueue(queue, CACHE_FILE_NAME);
        loadQueue(retryQueue, RETRY_CACHE_FILE_NAME);
        loadProcessingImpacts();

        BusProvider.bus.register(new Subscriber());
    }

    /**
     * Snapshots the queue into a list and overwrites the cache file; a Gson I/O failure is only
     * logged.
     */
    private synchronized void cacheImpacts() {
        ArrayList<Impact> impacts = new ArrayList<>(queue);
        try {
            Gson gson = new Gson();
            String jsonString = gson.toJson(impacts);
            cacheManager.saveJsonData(jsonString, CACHE_FILE_NAME);
        } catch (JsonIOException e) {
            CLog.e(TAG, "Failed to cache impacts", e);
        }
    }

    private synchronized void cacheRetryImpacts() {
        ArrayList<Impact> impacts = new ArrayList<>(retryQueue);
        try {
            Gson gson = new Gson();
            String jsonString = gson.toJson(impacts);
            cacheManager.saveJsonData(jsonString, RETRY_CACHE_FILE_NAME);
        } catch (JsonIOException e) {
            CLog.e(TAG, "Failed to cache retry impacts", e);
        }
    }

    /**
     * Serialization runs inside the list's lock so no add or remove can interleave with it; the
     * disk write happens after the lock is released.
     */
    private synchronized void cacheProcessingImpacts() {
        try {
            Gson gson = new Gson();
            String jsonString;
            synchronized (processingImpacts) {
                jsonString = gson.toJson(processingImpacts);
            }
            cacheManager.saveJsonData(jsonString, PROCESSING_CACHE_FILE_NAME);
        } catch (JsonIOException e) {
            CLog.e(TAG, "Failed to cache processing impacts", e);
        }
    }

    /**
     * Empties both queues and rewrites both cache files, so a restart cannot bring them back; the
     * processing list is left as it is.
     */
    private void clearQueue() {
        queue.clear();
        retryQueue.clear();
        cacheImpacts();
        cacheRetryImpacts();
    }

    /**
     * Parses the remote JSON config, which yields null for an empty string or is caught and logged
     * on a parse error; a null config is built from resource defaults, and otherwise each null
     * field is filled from its resource default.
     */
    private ImpactConfig getConfigs(Context context) {
        String configString = ConfigUtils.getConfigValue(context.getString(R.string.mobile_config_key_crash_get_confirmation), "");
        ImpactConfig impactConfig = null;
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<ImpactConfig>(){}.getType();
            impactConfig = gson.fromJson(configString, type);
        } catch (Exception e) {
            CLog.e(TAG, "Unable to parse impact configs", e);
        }

        // Default values in case config is possibly misconfigured
        boolean isDetectionDefaultEnabled = context.getResources().getBoolean(R.bool.default_enable_impact_detection);
        int minDetectionIntensity = context.getResources().getInteger(R.integer.default_impact_detection_min_intensity);
        int detectionExpirationMins = context.getResources().getInteger(R.integer.default_impact_detection_expiration_mins);
        boolean isNotificationDefaultEnabled = context.getResources().getBoolean(R.bool.default_enable_impact_notifications);
        boolean isMoreMenuEnabled = context.getResources().getBoolean(R.bool.default_enable_impact_more_menu);
        int[] retryIntervals = context.getResources().getIntArray(R.array.default_impact_retries);

        if (impactConfig == null) {
            impactConfig = new ImpactConfig(isDetectionDefaultEnabled, minDetectionIntensity, detectionExpirationMins, isNotificationDefaultEnabled, isMoreMenuEnabled);
        } else {
            if (impactConfig.getEnabled() == null) {
                impactConfig.setEnabled(isDetectionDefaultEnabled);
            }
            if (impactConfig.getExpiration() == null) {
                impactConfig.setExpiration(detectionExpirationMins);
            }
            if (impactConfig.getIntensityThreshold() == null) {
                impactConfig.setIntensityThreshold(minDetectionIntensity);
            }
            if (impactConfig.getNotificationsEnabled() == null) {
                impactConfig.setNotificationsEnabled(isNotificationDefaultEnabled);
            }
            if (impactConfig.getIsMoreMenuEnabled() == null) {
                impactConfig.setIsMoreMenuEnabled(isMoreMenuEnabled);
            }
            // Resource retry intervals are copied only when the parsed list is empty, so a
            // non-empty remote list always wins over the resource array.
            if (impactConfig.getRetryIntervalList().isEmpty() && retryIntervals.length != 0) {
                for (int min : retryIntervals) {
                    impactConfig.getRetryIntervalList().add(min);
                }
            }
        }

        return impactConfig;
    }

    public static ImpactManager getInstance(Context context) {
        if (instance == null) {
            instance = new ImpactManager(context);
        }
        return instance;
    }

    /**
     * Unlike the queues, no expiry filter is applied here; a read or parse failure is logged and
     * the list stays empty.
     */
    private void loadProcessingImpacts() {
        String cachedJson = cacheManager.readJsonData(PROCESSING_CACHE_FILE_NAME);
        if (!TextUtils.isEmpty(cachedJson)) {
            try {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<Impact>>(){}.getType();
                List<Impact> impacts = gson.fromJson(cachedJson, listType);
                if (impacts != null) {
                    processingImpacts.addAll(impacts);
                }
            } catch (Exception e) {
                CLog.e(TAG, "Failed to read processing impacts", e);
            }
        }
    }

    /**
     * The parameter shadows the queue field, so the same loader fills either the main or the retry
     * queue; impacts without a timestamp count as expired and are skipped too.
     */
    private void loadQueue(PriorityQueue<Impact> queue, String fileName) {
        String cachedJson = cacheManager.readJsonData(fileName);
        if (!TextUtils.isEmpty(cachedJson)) {
            try {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<Impact>>(){}.getType();
                List<Impact> impacts = gson.fromJson(cachedJson, listType);
                if (impacts == null) {
                    return;
                }

                // Impacts that expired while cached are dropped
                queue.addAll(StreamSupport.stream(impacts)
                        .filter(impact -> !isExpiredImpact(impact))
                        .collect(Collectors.toList()));

            } catch (Exception e) {
                CLog.e(TAG, "Failed to read cached impacts", e);
            }
        }
    }

    /**
     * An expired impact is dropped without being queued, cached or emitted.
     */
    public void addImpact(Impact impact) {
        if (!isExpiredImpact(impact)) {
            queue.offer(impact);
            cacheImpacts();
            // Only triggering subject on successful impact offer attempt
            impactSubject.onNext(true);
        }
    }

    /**
     * Duplicates are detected with contains, that is Impact.equals, and are ignored without
     * rewriting the cache.
     */
    public void addProcessingImpact(Impact impact) {
        if (!processingImpacts.contains(impact)) {
            processingImpacts.add(impact);
            cacheProcessingImpacts();
        }
    }

    /**
     * Moves an impact from the main queue to the retry queue and rewrites both caches; if it is
     * already in the retry queue nothing happens, and it also stays in the main queue.
     */
    public void addRetryImpact(Impact impact) {
        if (!retryQueue.contains(impact)) {
            retryQueue.add(impact);
            cacheRetryImpacts();
            removeImpact(impact);
        }
    }

    /**
     * The count of retry notifications already sent is the index: with intervals [5, 15, 60] and a
     * count of 1 it returns 15, while a count of 3 or missing preferences gives -1.
     */
    public int getCurrentRetryIntervalMinutes() {
        List<Integer> retryList = config.getRetryIntervalList();
        int retryCount = getNotificationRetryCount();
        if (retryCount >= 0 && retryCount < retryList.size()) {
            return retryList.get(retryCount);
        }
        return -1;
    }

    /**
     * Returns null when the value was never set, was reset to empty, or preferences are
     * unavailable.
     */
    public DateTime getLastImpactNotificationTime() {
        SharedPreferences sp = Sp.get();
        if (sp != null) {
            String stringDate = sp.getString(PREF_LAST_IMPACT_RETRY_NOTIFICATION, "");
            return stringDate.isEmpty() ? null : DateTime.parse(stringDate);
        }
        return null;
    }

    /**
     * -1 means preferences are unavailable, which reachedMaxRetries treats as retries used up.
     */
    public int getNotificationRetryCount() {
        SharedPreferences sp = Sp.get();
        if (sp != null) {
            return sp.getInt(PREF_IMPACT_RETRY_NOTIFICATION_COUNT, 0);
        }
        return -1;
    }

    /**
     * Peeks without removing; null when the queue is empty.
     */
    public Impact getPriorityImpact() {
        return queue.peek();
    }

    public Impact getRetryImpact() {
        return retryQueue.peek();
    }

    public boolean hasImpact() {
        return !queue.isEmpty();
    }

    public boolean hasRetryImpact() {
        return !retryQueue.isEmpty();
    }

    /**
     * Returns null when the JSON cannot be parsed, after logging.
     */
    public Impact impactFromJson(String json) {
        Impact impact = null;
        try {
            Gson gson = new Gson();
            Type impactType = new TypeToken<Impact>(){}.getType();
            impact = gson.fromJson(json, impactType);
        } catch (Exception e) {
            CLog.e(TAG, "Unable to deserialize impact", e);
        }
        return impact;
    }

    public Observable<Boolean> impactListener() {
        return impactSubject;
    }

    public boolean isDetectionEnabled() {
        return config.getEnabled();
    }

    /**
     * Looks in all three collections so an impact cannot be offered again while queued, waiting to
     * retry or being verified.
     */
    public boolean isExistingImpact(Impact impact) {
        return queue.contains(impact) ||
                retryQueue.contains(impact) ||
                processingImpacts.contains(impact);
    }

    /**
     * Age is truncated to whole minutes and compared strictly: with an expiration of 10, an impact
     * 10 min 59 s old is kept and one 11 minutes old is expired; a missing timestamp counts as
     * expired.
     */
    public boolean isExpiredImpact(Impact impact) {
        boolean isInvalid;
        DateTime dateTime = impact.getTimeStampAsDateTime();
        if (dateTime == null) {
            isInvalid = true;
        } else {
            long millisDiff = new DateTime().getMillis() - dateTime.getMillis();
            long minutesDiff = TimeUnit.MILLISECONDS.toMinutes(millisDiff);
            isInvalid = minutesDiff > config.getExpiration();
        }
        return isInvalid;
    }

    /**
     * True when the comparator orders the first impact before the second.
     */
    public boolean isHigherPriority(Impact impact, Impact compareImpact) {
        ImpactComparator comparator = new ImpactComparator();
        return comparator.compare(impact, compareImpact) < 0;
    }

    public boolean isImpactMenuEnabled() {
        return config.getIsMoreMenuEnabled();
    }

    public boolean isNotificationsEnabled() {
        return config.getNotificationsEnabled();
    }

    public boolean isRetryEnabled() {
        return config.isRetryEnabled();
    }

    /**
     * A null verified flag fails the check, and the intensity threshold is inclusive.
     */
    public boolean isValidImpact(Impact impact) {
        return impact != null &&
                impact.getVerified() != null &&
                impact.getVerified() &&
                impact.getIntensity() >= config.getIntensityThreshold();
    }

    /**
     * Compares against the main queue head, or the retry queue head when the main queue is empty.
     * The new impact is refused only when that head strictly outranks it; on a tie or a lower
     * head, both queues are cleared, dropping that head, and the new impact is added. True is
     * returned even when addImpact then drops it as expired.
     */
    public boolean offerImpact(Impact impact) {
        if (isExistingImpact(impact)) {
            return false;
        }

        boolean isOffered = true;
        Impact compareImpact = queue.peek();
        if (compareImpact == null) {
            compareImpact = getRetryImpact();
        }

        if (compareImpact != null && isHigherPriority(compareImpact, impact)) {
            isOffered = false;
        } else {
            clearQueue();
            addImpact(impact);
        }

        return isOffered;
    }

    /**
     * With three configured intervals, a count of 3 or more returns true.
     */
    public boolean reachedMaxRetries() {
        int retries = getNotificationRetryCount();
        return retries == -1 || retries >= config.getRetryIntervalList().size();
    }

    /**
     * Removal matches by equals; the cache is rewritten only when the queue was non-empty.
     */
    public void removeImpact(Impact impact) {
        if (impact != null && !queue.isEmpty()) {
            queue.remove(impact);
            cacheImpacts();
        }
    }

    /**
     * Removes every entry with the given id while holding the list lock, then rewrites the cache
     * even when nothing matched.
     */
    public void removeProcessingImpact(long id) {
        synchronized (processingImpacts) {
            ListIterator<Impact> iterator = processingImpacts.listIterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId() == id) {
                    iterator.remove();
                }
            }
        }
        cacheProcessingImpacts();
    }

    /**
     * Two separate edits, each applied asynchronously: the count goes back to 0 and the time to
     * empty, which getLastImpactNotificationTime reads as null.
     */
    public void resetRetries() {
        SharedPreferences sp = Sp.get();
        if (sp != null) {
            sp.edit().putInt(PREF_IMPACT_RETRY_NOTIFICATION_COUNT, 0).apply();
            sp.edit().putString(PREF_LAST_IMPACT_RETRY_NOTIFICATION, "").apply();
        }
    }

    /**
     * Moves the retry head into the main queue, emitting through addImpact, and returns it;
     * returns null and changes nothing when the retry queue is empty or its head is already in the
     * main queue.
     */
    public Impact retryImpact() {
        Impact impact = retryQueue.peek();
        if (impact != null && !queue.contains(impact)) {
            addImpact(impact);
            retryQueue.remove(impact);
            cacheRetryImpacts();
            return impact;
        }
        return null;
    }

    /**
     * Stored as the DateTime ISO string, which getLastImpactNotificationTime parses back.
     */
    public void setLastImpactNotificationTime(DateTime dateTime) {
        SharedPreferences sp = Sp.get();
        if (sp != null) {
            String dtString = dateTime.toString();
            sp.edit().putString(PREF_LAST_IMPACT_RETRY_NOTIFICATION, dtString).apply();
        }
    }

    public boolean showImpactId() {
        return config.getShowImpactId();
    }

    /**
     * Sends a blocking PATCH whose JSON body comes from ImpactVerificationResponse. It returns
     * true only when the status equals the PATCH success code, and other codes and exceptions are
     * logged and return false. ImpactVerificationWorker calls it from its background thread.
     */
    public boolean updateImpact(Context context, long impactId, boolean isVerified, String dateOfVerification) {
        try {
            PassThruRequester passThruRequester = new PassThruRequester(context);
            String url = Uri.parse(IMPACT_ENDPOINT).buildUpon()
                    .appendPath(String.valueOf(impactId)).build().toString();

            ImpactVerificationResponse response = new ImpactVerificationResponse(
                    isVerified, dateOfVerification);
            Gson gson = new Gson();
            String jsonBody = gson.toJson(response);

            PassThruRequester.SynchronousResponse passThruResponse = passThruRequester.synchronousRequest(
                    PassThruRequester.REQUEST_METHOD.PATCH, url, null, null, jsonBody);
            if (passThruResponse.httpCode == PassThruRequester.REQUEST_METHOD.PATCH.getSuccessHttpResponseCode()) {
                return true;
            } else {
                CLog.e(TAG, "Failed to verify impact. HTTP error: "
                        + passThruResponse.httpCode, null);
            }
        } catch (Exception e) {
            CLog.e(TAG, "Failed to verify impact", e);
        }
        return false;
    }

    /**
     * Read, increment and write back, so the next getCurrentRetryIntervalMinutes call returns the
     * following interval.
     */
    public void updateRetryCount() {
        SharedPreferences sp = Sp.get();
        if (sp != null) {
            int count = sp.getInt(PREF_IMPACT_RETRY_NOTIFICATION_COUNT, 0) + 1;
            sp.edit().putInt(PREF_IMPACT_RETRY_NOTIFICATION_COUNT, count).apply();
        }
    }

    /**
     * The answer's timestamp is recorded now in UTC, not when the request is finally sent. The
     * work is unique under the impact id with REPLACE, so verifying the same impact again replaces
     * pending work for it.
     */
    public void verifyImpact(Impact impact, boolean isVerified) {
        long impactId = impact.getId();
        final String dateTimeString = new DateTime().toDateTime(DateTimeZone.UTC).toString();

        // This will post whenever network is available
        Map<String, Object> impactMap = new HashMap<>();
        impactMap.put(ImpactVerificationWorker.IMPACT_ID_ARG, impactId);
        impactMap.put(ImpactVerificationWorker.IMPACT_RESPONSE_ARG, isVerified);
        impactMap.put(ImpactVerificationWorker.IMPACT_RESPONSE_DATE_ARG, dateTimeString);
        Data inputData = new Data.Builder().putAll(impactMap).build();
        inputData.toByteArray();   // Ensure data doesn't go over the size limit

        Constraints.Builder constraintBuilder = new Constraints.Builder();
        constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintBuilder.build();

        // Starts after 15 seconds, failed attempts are retried with exponential backoff
        OneTimeWorkRequest impactVerificationWork = new OneTimeWorkRequest.Builder(ImpactVerificationWorker.class)
                .addTag(String.valueOf(impactId))
                .setConstraints(constraints)
                .setInitialDelay(15, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_DELAY_MIN, TimeUnit.MINUTES)
                .setInputData(inputData)
                .build();

        // Chained after the verification work, so WorkManager starts it, ten minutes delayed, only
        // once that work has succeeded.
        OneTimeWorkRequest impactCleanupWork = new OneTimeWorkRequest.Builder(ImpactCleanupWorker.class)
                .setInitialDelay(10, TimeUnit.MINUTES)
                .build();

        workManager.beginUniqueWork(String.valueOf(impactId), ExistingWorkPolicy.REPLACE, impactVerificationWork)
                .then(Collections.singletonList(impactCleanupWork))
                .enqueue();

        // Listing the impact as processing makes isExistingImpact refuse it while the verification
        // is pending.
        addProcessingImpact(impact);
        clearQueue();
    }

    /**
     * Registered on the Otto bus by the constructor; on deregistration it clears both queues and
     * the cache manager's data, while the in-memory processing list is left alone.
     */
    private class Subscriber {

        @Subscribe
        public void onAuthStateChange(AuthStateChange authStateChange) {
            if(AuthStateChange.DEREGISTERED == authStateChange) {
                clearQueue();
                cacheManager.clearData();
            }
        }
    }

}
