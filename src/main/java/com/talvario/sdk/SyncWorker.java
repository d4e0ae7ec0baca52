/*
 * WorkManager job that checks anomalies, logs the sync config, then runs a sync through the
 * Syncher for an authenticated user. A recurring run also schedules the log upload and a trip
 * upload. The work result comes from a flag that the sync callback sets.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a sync and, when recurring, schedules log and trip uploads.
 *
 */

public class SyncWorker extends Worker {

    public final CoreEnv coreEnv;
    public final AnomalyChecker anomalyChecker;
    public final ConfigTupleManager syncStore;
    public final Syncher syncher;
    public final TickUploader tickUploader;

    public SyncWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
        // The application context and the singletons are fetched at construction, before doWork
        // runs.
        Context appContext = context.getApplicationContext();
        Sdk.init(appContext, "SyncWorker");
        coreEnv = new DefaultCoreEnv(appContext);

        anomalyChecker = AnomalyChecker.get(appContext);
        syncStore = ConfigTupleManager.getInstance(coreEnv);
        syncher = Syncher.get(coreEnv.getContext());
        tickUploader = TickUploader.get(coreEnv.getContext());
    }

    @Override
    public ListenableWorker.Result doWork() {
        final boolean isRecurring = getInputData().getBoolean("IS_RECURRING", false);
        CLog.i("SyncWorker", "doWork isRecurring=" + isRecurring);

        anomalyChecker.checkNow("SyncWorker");

        syncStore.logTuple("SyncWorker");

        // Failure rather than Retry, so WorkManager does not rerun this request.
        if (!coreEnv.getUserManager().isAuthenticated()) {
            // not logged in: fail without retry
            return new ListenableWorker.Result.Failure();
        }

        final AtomicBoolean done = new AtomicBoolean(false);
        // For a recurring run the flag is always cleared; otherwise it takes the value the sync
        // reports.
        SyncCallback callback = new SyncCallback() {
            @Override
            public void finished(boolean sync) {
                if (isRecurring) {
                    done.set(false);
                } else {
                    done.set(sync);
                }
            }
        };
        syncher.runSync(callback);

        if (isRecurring) {
            CLog.scheduleUpload(coreEnv.getContext());
            tickUploader.scheduleTripUpload(true);
        }

        // the flag set by the callback decides whether the work is retried
        if (done.get()) {
            // Reached only when the flag reads true, which only a non-recurring run whose callback
            // reported true produces; a recurring run always ends in success.
            CLog.i("SyncWorker", "Sync done: will retry. isRecurring=" + isRecurring);
            return new ListenableWorker.Result.Retry();
        } else {
            CLog.i("SyncWorker", "Sync done: success. isRecurring=" + isRecurring);
            return ListenableWorker.Result.success();
        }
    }
}
