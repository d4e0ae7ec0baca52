/*
 * Downloads the server configuration, caches the raw response, and schedules WorkManager jobs that
 * run ConfigFetchWorker to repeat the download. fetchConfig compares the new body with the cached
 * copy. Only when it differs does it apply the parsed map to Configuration, stop Bluetooth
 * scanning, send a local CONFIGURATION_CHANGED broadcast and have ConnectionManager re-read the
 * settings. Two SharedPreferences keys, the restart flag and the last success time, drive
 * isFetchDue; clearRestartFlag and clearCachedConfig each remove one of them so that the next
 * check reports a fetch as due. scheduleFetch can clear the cache first, then enqueues either a
 * periodic or a one-time unique job.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the configuration from the server and schedules fetches.
 */
public class ConfigFetcher {

    public static ConfigFetcher instance;

    public final Context context;
    public final Configuration configuration;

    private static final String TAG = "ConfigFetcher";

    private static final String RAW_CONFIG_KEY = "RAW_CONFIG_JSON";

    private static final long FETCH_PERIOD_HOURS = 4;
    private static final long INITIAL_BUFFER_SECONDS = 30;

    private static final String CONFIG_FETCH_IS_REPEATING_KEY = "CONFIG_FETCH_IS_REPEATING_KEY";

    private static final String IS_CLEARED_KEY = "RESTART_FLAG";

    public ConfigFetcher(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public static synchronized ConfigFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigFetcher(context.getApplicationContext(), AppConfiguration.getConfiguration(context));
        }
        return instance;
    }

    public ConfigFetchResult fetchConfig() {
        final AppServerTask task = new AppServerGetConfigTask(context);
        NetworkResultStatus status = task.makeRequest();
        long nowMillis = System.currentTimeMillis();
        SharedPreferences.Editor spEdit = Sp.get(context).edit();
        // The attempt time is staged for every outcome, and the finally block applies the editor,
        // so success, 4xx and other failures all persist it.
        spEdit.putLong("configuration_fetch_last_attempt_ms", nowMillis);

        try {
            if (status == NetworkResultStatus.SUCCESS) {
                boolean isChanged;
                // Comparing, caching and applying the new map happen under the instance lock, so
                // two concurrent fetches cannot interleave the cache write with
                // setServerConfiguration; the broadcasts below run outside the lock.
                synchronized (this) {
                    isChanged = saveRawConfig(task.getResponseBody());
                    if (isChanged) {
                        final HashMap<String, String> newConfiguration = (HashMap<String, String>) task.getResponse();
                        configuration.setServerConfiguration(newConfiguration);
                    }
                }
                if (isChanged) {
                    CLog.i(TAG, "broadcasting ACTION_CONFIGURATION_CHANGED");
                    // Listeners are notified only for a changed body; an identical response still
                    // counts as a success and updates the timestamps below.
                    BtScanBootstraper.get(context).stopScanning();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.talvario.action.CONFIGURATION_CHANGED"));
                    ConnectionManager.get(context).readConfiguration();
                }
                spEdit.putBoolean(IS_CLEARED_KEY, true);
                spEdit.putLong("configuration_fetch_last_ms", nowMillis);
                return new ConfigFetchResult(false, isChanged);
            }
            // else error
            if (task.getCode() >= 400 && task.getCode() < 500) {
                CLog.w(TAG, "server rejected get_config code="+task.getCode());
                // leave IS_CLEARED_KEY and the last fetch time alone
                return new ConfigFetchResult(false, null);
            }
            return new ConfigFetchResult(true, null);
        } finally {
            spEdit.apply();
        }
    }

    /**
     * Makes the next isFetchDue() check return true.
     */
    public void clearRestartFlag() {
        SharedPreferences sp = Sp.get(context);
        sp.edit().remove(IS_CLEARED_KEY).apply();
    }

    /**
     * Check if the restart flag is cleared or more than 3 hours have passed since the last fetch
     */
    public boolean isFetchDue() {
        SharedPreferences sp = Sp.get(context);
        // A fetch is due when the flag is absent or the last success is more than 3 h away in
        // either direction. A missing time reads as 0, so after clearCachedConfig the gap equals
        // the whole current epoch time and the result is true.
        return !sp.contains(IS_CLEARED_KEY) ||
               Math.abs(System.currentTimeMillis() - sp.getLong("configuration_fetch_last_ms", 0)) > TimeUnit.HOURS.toMillis(3);
    }

    public void clearCachedConfig() {
        SharedPreferences sp = context.getSharedPreferences("cmt_sdk_cached_config", Context.MODE_PRIVATE);
        if (sp.contains(RAW_CONFIG_KEY)) {
            sp.edit().remove(RAW_CONFIG_KEY).apply();
            CLog.i(TAG, "Cleared cached config");
        }

        SharedPreferences sdkSp = Sp.get(context);
        // Removing the last success time makes isFetchDue report true even while the restart flag
        // is set.
        sdkSp.edit().remove("configuration_fetch_last_ms").apply();
    }

    /**
     * Save the raw JSON config in SharedPrefs; returns true if it differs from the cached one
     */
    private boolean saveRawConfig(String rawConfig) {
        SharedPreferences sp = context.getSharedPreferences("cmt_sdk_cached_config", Context.MODE_PRIVATE);
        String existing = sp.getString(RAW_CONFIG_KEY, null);
        // A null body leaves the existing cache untouched and reports no change, so fetchConfig
        // keeps the current configuration.
        if (rawConfig == null) {
            CLog.e(TAG, "received empty config", null);
            return false;
        }
        // The comparison is an exact string match, so any character difference in the response,
        // including ordering or whitespace, counts as a change and triggers the change broadcast.
        if (existing != null && existing.equals(rawConfig)) {
            return false;
        }
        sp.edit().putString(RAW_CONFIG_KEY, rawConfig).apply();
        return true;
    }


    /**
     * Enqueue a network request to fetch a config
     *
     * @param clearBeforeFetch Wipe any previously frozen configuration from cache.
     */
    public EnqueuedWorkRequest scheduleFetch(boolean periodic, boolean clearBeforeFetch) {
        if (clearBeforeFetch) {
            clearCachedConfig();
        }

        if (periodic) {
            CLog.i(TAG, "scheduleRecurring. clearBeforeFetch=" + clearBeforeFetch);
            // Runs every 4 hours; a failed run is retried with exponential backoff that starts at
            // 30 seconds.
            PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(ConfigFetchWorker.class,
                    FETCH_PERIOD_HOURS, TimeUnit.HOURS);
            builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                    INITIAL_BUFFER_SECONDS,
                    TimeUnit.SECONDS);

            Map<String, Object> inputMap = new HashMap<String, Object>();
            inputMap.put(CONFIG_FETCH_IS_REPEATING_KEY, true);
            Data input = new Data(inputMap);
            Data.toByteArrayInternal(input);

            // Both kinds of job require a connected network, so WorkManager holds the job until
            // connectivity is available.
            PeriodicWorkRequest request = builder.addTag(TAG)
                    .setInputData(input)
                    .setConstraints(
                            new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build()
                    )
                    .build();

            // REPLACE under the fixed unique name means that calling this again swaps out any
            // existing periodic schedule rather than adding a second one.
            Operation operation = WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    TAG,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    request
            );
            return new EnqueuedWorkRequest(request.getId(), operation);

        } else {
            CLog.i(TAG, "schedule. clearBeforeFetch=" + clearBeforeFetch);
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ConfigFetchWorker.class);
            builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                    INITIAL_BUFFER_SECONDS,
                    TimeUnit.SECONDS);

            Map<String, Object> inputMap = new HashMap<String, Object>();
            inputMap.put(CONFIG_FETCH_IS_REPEATING_KEY, false);
            Data input = new Data(inputMap);
            Data.toByteArrayInternal(input);


            OneTimeWorkRequest request =  builder.addTag(TAG + "-once")
                    .setInputData(input)
                    .setConstraints(
                            new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build()
                    )
                    .build();

            // KEEP leaves a one-time fetch that is already enqueued or running in place and
            // ignores this request, so repeated calls do not pile up.
            Operation operation = WorkManager.getInstance(context).enqueueUniqueWork(
                    TAG + "-once",
                    ExistingWorkPolicy.KEEP,
                    request
            );

            return new EnqueuedWorkRequest(request.getId(), operation);
        }
    }
}
