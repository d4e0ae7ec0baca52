/*
 * Runs as a WorkManager job that asks the app server for the recording schedule and, when the
 * request succeeds, has FleetScheduleManager refresh its copy. Each instance takes a number from a
 * class-wide counter to tag its log lines. An unauthenticated user or a 4xx response ends the run
 * as failed, and any other failed request asks WorkManager to retry.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.RecordingSchedule;

/**
 * Worker that fetches the recording schedule from the app server.
 */
public class FleetScheduleWorker extends Worker {

    /**
     * Next worker number, shared by all instances and changed only under the class lock.
     */
    public static int sequence;

    public final String logTag;
    public final int workerId;

    public FleetScheduleWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        // The lock keeps two workers built at the same time from taking the same number. The
        // counter wraps after 256, so ids run from 0 to 256 and then start again at 0.
        synchronized (FleetScheduleWorker.class) {
            workerId = sequence;
            sequence++;
            if (sequence > 256) {
                sequence = 0;
            }
        }

        logTag = new StringBuilder("FleetScheduleWorker-").append(workerId).toString();
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        Sdk.init(context, logTag);
        if (!UserManager.get(context).isAuthenticated()) {
            CLog.w(logTag, "startWork NOAUTH. Canceling periodic fetch of fleet schedule.");
            return Result.failure();
        }

        FleetScheduleManager scheduleManager = FleetScheduleManager.get(context);

        final AppServerTask<Void, RecordingSchedule> task = new AppServerRecordingScheduleTask(context);
        NetworkResultStatus result = task.makeRequest();
        if (result == NetworkResultStatus.SUCCESS) {
            scheduleManager.refreshSchedule();
            return Result.success();
        }

        if (task.getCode() >= 400 && task.getCode() < 500) {
            // a client error will not go away by retrying
            CLog.w(logTag, "server rejected get_drive_recording_schedule. Canceling periodic fetch of fleet schedule.");
            return Result.failure();
        }

        // Server errors and failures without a 4xx code end up here.
        return Result.retry();
    }

    @Override
    public void onStopped() {
        CLog.w(logTag, "onStopped");
    }
}
