/*
 * Deals with a drive the database reports as interrupted, but only on the first call per instance:
 * a restartable drive keeps its data and gets a deferred end, otherwise pending data is cleared
 * and an interrupted stop is written at once. The deferred end is a one-time WorkManager job named
 * after the drive id, and scheduling it again replaces any earlier job for that drive, so only the
 * latest delay applies. The shared instance holds the application context used for the database
 * and WorkManager calls.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Handles a trip that was interrupted while recording: either keeps it restartable and
 * schedules its end, or ends it right away.
 */
public class InterruptedTripManager {

    public final Context context;
    /**
     * Set by the first resumeInterruptedTrip call and never cleared, so later calls return at
     * once.
     */
    public boolean started = false;

    public static InterruptedTripManager instance;

    public static synchronized InterruptedTripManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context so the shared instance does not hold on to the
            // caller's context.
            instance = new InterruptedTripManager(context.getApplicationContext());
        }
        return instance;
    }

    public InterruptedTripManager(Context context) {
        this.context = context;
    }

    public void resumeInterruptedTrip() {

        // Checked and set under the lock so that, of concurrent callers, only one goes on to
        // handle the interrupted drive.
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }

        final DriveDb driveDb = DriveDb.get(context);
        final RecordingDrive interruptedDrive = driveDb.getInterruptedDrive();

        if ( interruptedDrive != null) {

            DeviceEventsManager.getInstance(context).record(DeviceEvent.TRIP_INTERRUPTED);

            if (interruptedDrive.isRestartable()) {
                // Minutes read from the is_restartable_max_minutes preference, both defaults given
                // being 10; the seconds passed below are 10 * 60 = 600, which scheduleEndTrip then
                // raises to 900.
                int maxLength = Sp.getPreferenceAsPositiveInteger(Sp.get(), 10, "is_restartable_max_minutes", "10");
                driveDb.cleanPendingTable(interruptedDrive);

                scheduleEndTrip(interruptedDrive.driveId, maxLength*60);
            } else {
                // Passes null rather than the drive, unlike the restartable branch.
                driveDb.cleanPendingTable(null);

                TupleWriter.pushStartStop(context,
                        StartStopTuple.getInterruptedStop(interruptedDrive.driveId));
            }
        } else {
            CLog.i("InterruptedTripManager", "No restartable trip found");
        }
    }

    /**
     * Schedule (or reschedule) the operation to end an interrupted trip.
     */
    public synchronized EnqueuedWorkRequest scheduleEndTrip(final String driveId, final int seconds) {
        CLog.i("InterruptedTripManager", "schedule " + driveId + " delay=" + seconds);

        int delay = seconds;
        // delays below 15 minutes are raised to 15 minutes
        if (delay < 15*60) {
            // Example: 600 seconds is below 900, so the job waits 900 seconds.
            CLog.w("InterruptedTripManager", "Interrupted trip minimum delay violated.  Clamping to 15 minutes");
            delay = 15*60;
        }

        final String logTag = EndInterruptedTripWorker.getLogTag(driveId);

        WorkManager instance = WorkManager.getInstance(context);
        // Cancelling and then enqueueing with REPLACE under the same unique name leaves at most
        // one end job pending per drive.
        instance.cancelUniqueWork(logTag);

        WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(EndInterruptedTripWorker.class);
        builder.setInitialDelay(delay, TimeUnit.SECONDS);
        // Failed runs of the worker are retried with exponential backoff starting at 30 seconds.
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS);
        final Map map = new HashMap<>();
        // The worker receives the drive id under this key.
        map.put("DRIVE_ID_DATA_KEY", driveId);
        final Data inputData = new Data.Builder().putAll(map).build();
        builder.setInputData(inputData);

        OneTimeWorkRequest request = (OneTimeWorkRequest) builder.build();
        Operation operation = instance.enqueueUniqueWork(logTag, ExistingWorkPolicy.REPLACE, request);
        return new EnqueuedWorkRequest(request.getId(), operation);
    }

    /**
     * Cancel the operation to end an interrupted trip.
     */
    public synchronized void cancelEndTrip(final Context context, final String driveId) {
        // Uses the context passed in, not the stored one; the name must match the one built in
        // scheduleEndTrip for the cancel to take effect.
        WorkManager instance = WorkManager.getInstance(context);
        instance.cancelUniqueWork(EndInterruptedTripWorker.getLogTag(driveId));
    }

}
