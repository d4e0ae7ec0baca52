/*
 * Runs the upload that LiveTracker.enqueueUploadWork schedules: it reads the tag address from the
 * input data, calls uploadLiveTracking on the shared tracker, and maps its answer to retry or
 * success. Unauthenticated runs fail without uploading. Each instance builds its own
 * DefaultCoreEnv, but the tracker singleton keeps the env it was first created with.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class LiveTrackingUploadWorker extends Worker {
    final public CoreEnv env;
    final public LiveTracker tracker;
    /**
     * Shared across instances and guarded by the class lock; it numbers log tags from 0 to 256,
     * then starts again at 0.
     */
    static public int instanceCounter;
    final public String logTag;

    public static final String LIVE_TRACKER_WORK_TAG_MAC_ADDRESS_KEY = "LIVE_TRACKER_WORK_TAG_MAC_ADDRESS_KEY";

    public LiveTrackingUploadWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
        env = new DefaultCoreEnv(context);
        tracker = LiveTracker.get(env);

        synchronized(LiveTrackingUploadWorker.class) {
            int count = instanceCounter++;
            if( instanceCounter > 256) {
                // wrap around to keep the tag numbers small
                instanceCounter = 0;
            }
            logTag = "LiveTrackingUploadWorker-" + count;
        }
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Without authentication nothing is sent, and the work is marked as failed.
        if( !env.getUserManager().isAuthenticated() ) {
            CLog.w(logTag,"startWork NOAUTH");
            return ListenableWorker.Result.failure();
        }

        // A missing key yields null, which buildLiveTracking treats as the driver.
        final String tagMacAddress = getInputData().getString(LIVE_TRACKER_WORK_TAG_MAC_ADDRESS_KEY);
        boolean needToRetry = tracker.uploadLiveTracking(tagMacAddress);
        CLog.i(logTag,"reliable upload: tagMacAddress=" + tagMacAddress + " needsReschedule=" + needToRetry);
        // Retry uses the linear backoff set when the work was enqueued.
        return needToRetry ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        CLog.w(logTag,"onStopped");
    }
}
