package com.talvario.sdk;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.helpers.Helpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TickUploadWorker extends Worker {
    public Context context;

    public TickUploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override // androidx.work.Worker
    public ListenableWorker.Result doWork() {
        // Initialises the SDK before the UserManager, CmtService and TickUploader calls below.
        Sdk.init(this.context, "TickUploadWorker");
        CLog.i("TickUploadWorker", "doWork for Worker " + getId());
        if (!UserManager.get(this.context).isAuthenticated()) {
            CLog.w("TickUploadWorker", "doWork NOAUTH");
            // Unauthenticated users get failure() without any upload attempt.
            return ListenableWorker.Result.failure();
        }
        // Never uploads during a drive. It returns retry(), the same result as a requested reschedule.
        if (CmtService.isInDrive()) {
            CLog.i("TickUploadWorker", "doWork, but rescheduling because currently in drive");
            return ListenableWorker.Result.retry();
        }
        // Set by the callback and read only after the latch opens.
        final AtomicBoolean rescheduleRequested = new AtomicBoolean(false);
        final CountDownLatch latch = new CountDownLatch(1);
        TickUploadCallback callback = new TickUploadCallback() {
            @Override // com.talvario.sdk.TickUploadCallback
            public void finished(boolean needsReschedule) {
                CLog.i("TickUploadWorker", Helpers.newBuilder("doWork id=").append(this.id).append(" needsReschedule=").append(needsReschedule).toString());
                rescheduleRequested.set(needsReschedule);
                latch.countDown();
            }
        };
        TickUploader.get(this.context).sync(callback);
        CLog.i("TickUploadWorker", "doWork id=" + callback.id);
        try {
            // Blocks the worker thread for at most 10 minutes. A timeout or an interrupt falls
            // through to the failure() result below.
            boolean await = latch.await(10L, TimeUnit.MINUTES);
            if (await) {
                // Returns retry() when the sync asked for a reschedule, otherwise success().
                return rescheduleRequested.get() ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
            }
        } catch (InterruptedException e) {
            CLog.e("TickUploadWorker", "Interrupted", null);
        }
        CLog.w("TickUploadWorker", "Exceeded max worker lifespan");
        return ListenableWorker.Result.failure();
    }

    @Override // androidx.work.ListenableWorker
    public void onStopped() {
        CLog.w("TickUploadWorker", Helpers.newBuilder("onStopped for Worker: ").append(getId()).toString());
    }
}
