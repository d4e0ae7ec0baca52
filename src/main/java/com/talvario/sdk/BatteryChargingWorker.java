package com.talvario.sdk;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import b.D.a.r;
import b.D.b_2;
import b.D.m;
import b.D.n;
import b.D.s;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;

import java.util.concurrent.TimeUnit;

/**
 * Periodic worker that re-arms background trip detection, Bt scanning and monitoring. It does
 * nothing further when the user is not authenticated or the service is already running.
 */
public class BatteryChargingWorker extends Worker {

    public Context context;

    public BatteryChargingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public ListenableWorker.a_2 doWork() {
        // Initialisation comes first, ahead of the log lines and every other SDK call in this run.
        Sdk.init(context, "BatteryChargingWorker");
        CLog.i("BatteryChargingWorker", "doWork");
        try {
            final CoreEnv env = new DefaultCoreEnv(context);
            // An unauthenticated user gets the same result as a completed run, with nothing
            // started.
            if (!env.getUserManager().isAuthenticated()) {
                CLog.w("BatteryChargingWorker", "User is not authenticated");
                return ListenableWorker.a_2.a();
            }
            final ServiceManager serviceManager = ServiceManager.getInstance(env);
            final ConfigTupleManager configTupleManager = ConfigTupleManager.getInstance(env);
            configTupleManager.logTuple("BatteryChargingWorker");
            // If the service is already running, the bootstrap, scan and wakeup steps below are
            // skipped.
            if(CmtService.isRunning()) {
                return ListenableWorker.a_2.a();
            }

            // poke bootstraps only if no bootstrap happened in the last five minutes of uptime.
            BgTripReceiver.poke("BatteryChargingWorker", context);

            // restart scanning
            BtScanBootstraper.get(context).requestStartIfIdle();
            // start monitoring if needed
            serviceManager.backstopWakeup();
            DistractionBtMonitor.getInstance(env).scanIfStale();

            return ListenableWorker.a_2.a();
        } catch (Exception e) {
            CLog.e("BatteryChargingWorker", e.getMessage(), e);
            return new ListenableWorker.a_2.a_3();
        }
    }

    @Override
    public void onStopped() {
    }

    public static EnqueuedWorkRequest schedulePeriodic(final Context context) {
        CLog.i("BatteryChargingWorker", "scheduleRecurring");
        // The period is 30 minutes. Linear backoff of 20 minutes gives retry delays of 20, 40, 60
        // minutes and so on.
        s.a_2 periodicWorkRequest = new n.a_2(BatteryChargingWorker.class, 30L, TimeUnit.MINUTES);
        // tag the request
        periodicWorkRequest.d.add("BatteryChargingWorker");
        periodicWorkRequest.c();
        s.a_2 builder = (n.a_2)
                        ((n.a_2) periodicWorkRequest)
                        .a(BackoffPolicy.LINEAR, 20L, TimeUnit.MINUTES);
        // only run while charging
        b_2.a_2 constraintsBuilder = new b_2.a_2();
        constraintsBuilder.a = true;
        builder.c.k = new b_2(constraintsBuilder);
        builder.c();

        n request = (n) periodicWorkRequest.a();
        // With ExistingPeriodicWorkPolicy.KEEP, a periodic work already enqueued under this name
        // is kept, so calling this again does not reschedule it.
        m operation = r.a(context)
                .a("BatteryChargingWorker", ExistingPeriodicWorkPolicy.KEEP, request);
        return new EnqueuedWorkRequest(request.a, operation);
    }
}
