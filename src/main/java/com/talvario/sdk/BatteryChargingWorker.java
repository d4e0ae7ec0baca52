/*
 * Runs as a WorkManager periodic job that wakes parts of the SDK while the phone is charging.
 * schedulePeriodic enqueues one unique request named "BatteryChargingWorker" that repeats every 30
 * minutes and only runs while charging. WorkManager calls doWork on each run. A run initializes
 * the SDK, then returns success early when no user is authenticated or when CmtService reports it
 * is running. Otherwise it triggers a rate-limited trip-detector bootstrap, asks for Bluetooth
 * scanning to start if it is idle, wakes the backstop service and refreshes the distraction
 * monitor, and it turns any exception into a failure result.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;

import java.util.concurrent.TimeUnit;

public class BatteryChargingWorker extends Worker {

    public Context context;

    public BatteryChargingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        Sdk.init(context, "BatteryChargingWorker");
        CLog.i("BatteryChargingWorker", "doWork");
        try {
            final CoreEnv env = new DefaultCoreEnv(context);
            if (!env.getUserManager().isAuthenticated()) {
                CLog.w("BatteryChargingWorker", "User is not authenticated");
                return ListenableWorker.Result.success();
            }
            final ServiceManager serviceManager = ServiceManager.getInstance(env);
            final ConfigTupleManager configTupleManager = ConfigTupleManager.getInstance(env);
            configTupleManager.logTuple("BatteryChargingWorker");
            // When CmtService reports it is running, the wake-up steps below are skipped. The run
            // still returns success, so WorkManager records it as complete.
            if(CmtService.isRunning()) {
                return ListenableWorker.Result.success();
            }

            // poke bootstraps the trip detector at most once per five minutes of uptime, so
            // frequent charging runs do not flood it with bootstrap events.
            BgTripReceiver.poke("BatteryChargingWorker", context);

            // restart scanning
            BtScanBootstraper.get(context).requestStartIfIdle();
            // start monitoring if needed
            serviceManager.backstopServiceWakeup();
            DistractionBtMonitor.getInstance(env).scanIfStale();

            return ListenableWorker.Result.success();
        } catch (Exception e) {
            CLog.e("BatteryChargingWorker", e.getMessage(), e);
            return ListenableWorker.Result.failure();
        }
    }

    @Override
    public void onStopped() {
    }

    public static EnqueuedWorkRequest schedulePeriodic(final Context context) {
        CLog.i("BatteryChargingWorker", "scheduleRecurring");
        WorkRequest.Builder periodicWorkRequest = new PeriodicWorkRequest.Builder(BatteryChargingWorker.class, 30L, TimeUnit.MINUTES);
        // tag the request
        periodicWorkRequest.addTag("BatteryChargingWorker");
        // PeriodicWorkRequest.Builder methods return the same builder, so builder,
        // periodicWorkRequest and the cast all refer to one object. The backoff and the
        // constraints set through builder therefore end up in the request built from
        // periodicWorkRequest.
        WorkRequest.Builder builder =
                        ((PeriodicWorkRequest.Builder) periodicWorkRequest)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 20L, TimeUnit.MINUTES);
        // only run while charging
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiresCharging(true);
        builder.setConstraints(constraintsBuilder.build());

        PeriodicWorkRequest request = (PeriodicWorkRequest) periodicWorkRequest.build();
        // KEEP leaves an already enqueued unique work with this name untouched, so repeated calls
        // do not restart the 30-minute schedule.
        Operation operation = WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("BatteryChargingWorker", ExistingPeriodicWorkPolicy.KEEP, request);
        return new EnqueuedWorkRequest(request.getId(), operation);
    }
}
