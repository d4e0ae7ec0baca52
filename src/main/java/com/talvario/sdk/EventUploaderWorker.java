/*
 * WorkManager entry point for the job that EventUploader schedules: after SDK init and an auth
 * check, it posts one upload pass to the EventUploader handler thread and blocks until that pass
 * reports back, turning a needed reschedule into retry.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EventUploaderWorker extends Worker {
    private static final String LOGTAG = "EventUploaderWorker";

    public EventUploaderWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    public ListenableWorker.Result result;

    @Override
    public void onStopped() {
        CLog.w(LOGTAG, "onStopped");
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        Sdk.init(context, LOGTAG);
        UserManager userManager = UserManager.get(context);
        if(!userManager.isAuthenticated()){
            CLog.w(LOGTAG, "startWork NOAUTH");
            // Failure, not retry, so backoff does not rerun an unauthenticated job.
            return ListenableWorker.Result.failure();
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final EventUploadCallback callback = new EventUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i(LOGTAG, "jobFinished id=" + id + " needsReschedule=" + needsReschedule);
                // Written on the handler thread; the countDown after it makes the value visible to
                // doWork once await returns.
                result = needsReschedule ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
                latch.countDown();
            }
        };
        // The new env is used only if no EventUploader exists yet.
        EventUploader.get(new DefaultCoreEnv(context)).postCallback(callback, 0);
        try {
            // A pass that has not reported within 10 minutes is treated as needing a retry.
            if (!latch.await(10, TimeUnit.MINUTES)) {
                CLog.w(LOGTAG, "doWork timed out waiting for upload pass");
                return ListenableWorker.Result.retry();
            }
        } catch (InterruptedException e) {
            CLog.e(LOGTAG, "doWork", e);
            return ListenableWorker.Result.failure();
        }
        return result;
    }

}
