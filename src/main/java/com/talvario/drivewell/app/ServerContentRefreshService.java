/*
 * Schedules background refreshes of server-provided content with WorkManager, either as one
 * immediate job or as a repeating job. Both paths run PeriodicRefreshWorker, which reads a repeat
 * flag from its input data only to choose a log message and then asks MarketingMaterialsManager to
 * fetch. getInputData packs that flag under CONTENT_REFRESH_IS_REPEAT_KEY; the request builders
 * come from WorkManagerBaseConfig. Unique work names together with the KEEP policy make repeated
 * scheduling calls harmless while earlier work is still queued.
 */
package com.talvario.drivewell.app;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.drivewell.app.configuration.WorkManagerBaseConfig;
import com.talvario.sdk.CLog;

/**
 * Service to fetch server-controlled content.
 */
public class ServerContentRefreshService extends WorkManagerBaseConfig {
    public static final String TAG = "ServerContentRefreshService";
    /**
     * The key that getInputData writes and doWork reads; the two must stay equal or every run is
     * logged as immediate.
     */
    public static final String CONTENT_REFRESH_IS_REPEAT_KEY = "SERVER_CONTENT_REFRESH_IS_REPEATING_KEY";

    /**
     * 12 * 60 * 60 = 43200 seconds, which is 12 hours, passed to getPeriodicWork as its time
     * value.
     */
    public static final long PERIODIC_TIMER_WINDOW_START_SECONDS = 12 * 60 * 60;
    public static ServerContentRefreshService mServerContentRefreshService;

    public static ServerContentRefreshService getInstance() {
        if (null == mServerContentRefreshService) {
            // Lazily created on first call.
            mServerContentRefreshService = new ServerContentRefreshService();
        }
        return mServerContentRefreshService;
    }

    @Override
    public Data getInputData(boolean isRepeat) {
        // Holds one boolean under the repeat key; doWork reads it back with a default of false.
        Data.Builder builder = new Data.Builder();
        builder.put(CONTENT_REFRESH_IS_REPEAT_KEY, isRepeat);
        return builder.build();
    }

    /**
     * Schedules a one-time refresh of server content on a background thread.
     */
    public void refreshNow(Context context) {
        // The unique name TAG + "isNow" with KEEP means a call made while an earlier immediate
        // refresh is still queued or running is dropped instead of queuing a second one.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(TAG + "isNow", ExistingWorkPolicy.KEEP,
                        getOneTimeWorkBuilder(PeriodicRefreshWorker.class).build());
        CLog.v(TAG, "refreshNow: scheduled");
    }

    /**
     * Schedules a periodic refresh of server content on a background thread.
     */
    public void refreshPeriodic(Context context) {
        // KEEP leaves an existing periodic job under TAG untouched, so calling this on every start
        // does not restart the 12-hour cycle.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP,
                        getPeriodicWork(PeriodicRefreshWorker.class, PERIODIC_TIMER_WINDOW_START_SECONDS));
        CLog.v(TAG, "refreshPeriodic: scheduled "+PERIODIC_TIMER_WINDOW_START_SECONDS);
    }

    /**
     * Background task to fetch server content.
     */
    public static class PeriodicRefreshWorker extends Worker {
        public final WorkerParameters mWorkerParams;

        public PeriodicRefreshWorker(Context appContext, WorkerParameters params) {
            super(appContext, params);
            mWorkerParams = params;
        }

        @Override
        public ListenableWorker.Result doWork() {
            // Missing input data yields false, so such a run is logged as immediate.
            boolean periodic = mWorkerParams.getInputData().getBoolean(CONTENT_REFRESH_IS_REPEAT_KEY, false);

            // Log task type: periodic or immediate fetch
            if (periodic) {
                CLog.i(TAG, "doWork: periodic refresh of marketing materials");
            } else {
                CLog.i(TAG, "doWork: immediate refresh of marketing materials");
            }
            // Refresh server content
            Context c = getApplicationContext();
            MarketingMaterialsManager.get(c).fetchOnBackgroundThread();

            // Returns success whatever the fetch does, so WorkManager never retries a run.
            return ListenableWorker.Result.success();
        }
    }
}
