/*
 * Keeps a single in-memory still/not-still flag for the user, fed by device idle-mode broadcasts
 * and by callers naming a Trigger. Every update goes through updateStillness, which reads the
 * shared state under the object lock, decides on copies, then writes back under the lock. A switch
 * to still is held back until five minutes have passed since the last recorded change, while a
 * switch to not still takes effect at once. A change is announced through a local broadcast, and a
 * switch to not still also enqueues a device-idle work request. setStill only goes ahead when the
 * screen is off, the service isn't running, no drive is active and no driving transition is in
 * progress.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.impl.WorkManagerImpl;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.tuple.UserActivityTransition;
import com.talvario.sdk.tuple.UserActivityTransitionType;

import java.util.concurrent.TimeUnit;

/**
 * Given multiple event sources, report the user's still (standing still) status.
 */
public class StillnessDetector {

    private static final String TAG = "StillnessDetector";

    public enum Trigger {
        IDLE,
        GEOFENCE,
        BLUETOOTH,
        LOCATION_PROVIDER,
        POWER,
        USER_PRESENT,
        NETWORK,
        TAG_DISCONNECT,
        BT_AUTO,
        APP_FG,
        SCREEN_ON,
        SCREEN_OFF,
        USER_ACTIVITY,
        SERVICE_LAUNCH,
    }

    /**
     * 300000 ms; a switch to still is refused while the last recorded change is fewer than this
     * many milliseconds old.
     */
    public static final long minStillMillis = TimeUnit.MINUTES.toMillis(5); // 5 mins

    /**
     * Process-wide instance, created lazily by get or replaced through setInstance.
     */
    public static StillnessDetector instance;

    public final Context context;
    public boolean still = false;
    /**
     * 0 until the first update, which turns off the five-minute gate in updateStillness; it is
     * also refreshed when the same value is reported again.
     */
    public long stillChangeTime = 0L;
    public Trigger trigger;    // trigger that caused the current still={true,false}.  still can
    // remain unchanged even as the trigger gets updated

    public boolean scheduled = false;

    /**
     * True only after an ENTER user activity transition, and any other transition type clears it;
     * while true, setStill does nothing.
     */
    public boolean inDrivingTransition = false;


    public final ScreenStateChecker screenMonitor;
    public final LocalBroadcastManager localBroadcastManager;


    public static synchronized void setInstance(StillnessDetector stillnessDetector) {
        StillnessDetector.instance = stillnessDetector;
    }

    /**
     * Builds the instance from the application context on the first call, so the held Context is
     * the application's; later calls return the same object whatever context they pass.
     */
    public static synchronized StillnessDetector get(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            ScreenStateChecker screenStateChecker = new ScreenStateChecker(appContext);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(appContext);
            setInstance(new StillnessDetector(appContext, screenStateChecker, lbm));
        }
        return instance;
    }

    public StillnessDetector(Context appContext,
                      ScreenStateChecker screenStateChecker,
                      LocalBroadcastManager localBroadcastManager) {
        this.context = appContext;
        this.screenMonitor = screenStateChecker;
        this.localBroadcastManager = localBroadcastManager;

        // Device idle mode broadcasts and PowerManager.isDeviceIdleMode exist from API 23, so
        // older devices get no receiver here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

            BroadcastReceiver modeReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // The broadcast fires both on entering and on leaving idle mode; only entering
                    // leads to setStill, and leaving changes nothing here.
                    if (pm.isDeviceIdleMode()) {
                        setStill();
                    }
                }
            };
            appContext.registerReceiver(modeReceiver, filter);
        }
    }

    public synchronized boolean isInDrivingTransition() {
        return inDrivingTransition;
    }

    public synchronized boolean isStill() {
        return still;
    }

    /**
     * Returns null without enqueuing when a request is already marked scheduled; the flag is
     * tested and set inside one lock, so two concurrent callers can't both enqueue. The flag stays
     * true until setScheduled(false) is called.
     */
    public EnqueuedWorkRequest scheduleIdleJob() {
        synchronized (this) {
            if (scheduled) {
                CLog.i(TAG, "already scheduled");
                return null;
            }
            scheduled = true;
        }
        CLog.i(TAG, "schedule device idle");
        OneTimeWorkRequest uniqueWorkRequest = buildIdleWorkRequest();
        // Unique work named by TAG with the KEEP policy: if work of that name is still pending,
        // the new request is dropped and the existing one stays.
        Operation result = WorkManagerImpl.getInstance(context)
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, uniqueWorkRequest);

        return new EnqueuedWorkRequest(uniqueWorkRequest.getId(), result);
    }

    /** Set not still for trigger, ignoring restarting still status short-term */
    public void setNotStill(StillnessDetector.Trigger trigger) {
        updateStillness(false, trigger);
    }

    /**
     * The checks run in this order, and the first that holds only logs, leaving the state as it
     * was; stillness is recorded with Trigger.IDLE only when none of them hold.
     */
    public void setStill() {
        if (screenMonitor.isDeviceInteractive()) {
            CLog.di(TAG, "IdleJob", "reported idle, but screen on");
        } else if (CmtService.isRunning()) {
            CLog.di(TAG, "IdleJob", "reported idle, but service running");
        } else if (CmtService.isInDrive()) {
            CLog.di(TAG, "IdleJob", "reported idle, but trip active");
        } else if (isInDrivingTransition()) {
            CLog.di(TAG, "IdleJob", "reported idle, but in driving transition");
        } else {
            updateStillness(true, Trigger.IDLE);
        }
    }

    public synchronized void onUserActivityTransition(UserActivityTransition transition) {
        inDrivingTransition = (transition.transitionType == UserActivityTransitionType.ENTER);
    }

    // does the interlocking for any possible src systems
    private void updateStillness(boolean s, Trigger newTrigger) {
        long now = Clock.now();

        boolean oldStill;
        long oldChangeTime;
        Trigger oldTrigger;

        // Snapshot taken under the lock so the three values are read together; the decision below
        // works on these copies.
        synchronized (this) {
            oldStill = still;
            oldChangeTime = stillChangeTime;
            oldTrigger = trigger;
        }

        // Example: with not still recorded at t=0, setStill at 3 minutes gives elapsed 180000 <
        // 300000, so it is skipped and the state is untouched; at 6 minutes it is accepted. A
        // switch to not still is never gated.
        if (oldStill != s) {
            boolean skip = false;
            if (s && oldChangeTime != 0) {
                long elapsed = now - oldChangeTime;
                if (elapsed < minStillMillis) {
                    CLog.i(TAG, "skipping still for now, unstill " + elapsed / 1000
                            + "s ago");
                    skip = true;
                }
            }
            if (!skip) {
                CLog.i(TAG, "still=" + s + " trigger=" + newTrigger);
                // update
                synchronized (this) {
                    still = s;
                    stillChangeTime = now;
                    trigger = newTrigger;
                }
                // inform locals
                Intent msg = new Intent("com.talvario.ACTION_USER_ACTIVITY_STILL");
                // Local broadcast carrying the new value for in-process listeners; it goes out
                // only when the value actually changes.
                msg.putExtra("com.talvario.EXTRA_USER_ACTIVITY_STILL", s);
                localBroadcastManager.sendBroadcast(msg);
                // register for future inquiries
                if (!s) {
                    // Becoming not still enqueues the device-idle work, so a later idle period can
                    // report still again.
                    scheduleIdleJob();
                }
            }
        } else {
            if (!newTrigger.equals(oldTrigger)) {
                CLog.i(TAG, "no change, remaining still=" + s
                        + " trigger=" + newTrigger);
            }

            // Same value: the trigger is replaced and the change time refreshed, so repeated
            // not-still reports keep pushing back the moment a still report is accepted.
            synchronized (this) {
                trigger = newTrigger;
                stillChangeTime = now;
            }
        }
    }

    /**
     * One-time request for PhoneIsIdleWorker, tagged with TAG, runnable only while the device is
     * idle.
     */
    public OneTimeWorkRequest buildIdleWorkRequest() {
        return new OneTimeWorkRequest.Builder(PhoneIsIdleWorker.class)
                .addTag(TAG)
                .setConstraints(new Constraints.Builder()
                        .setRequiresDeviceIdle(true)
                        .build())
                .build();
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

}
