/*
 * Detects a requested service launch that never completes. onLaunchRequested arms a 25-second
 * timer on the main thread's Handler, and onStarted and onStopSelf cancel it. If the timer fires
 * while CmtService is not running, a launch-required flag is persisted and AnomalyChecker is asked
 * to check at once; onStarted clears that flag.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.util.Sp;

public class ServiceWatchdog {

    public final Context context;
    public final Handler handler;

    public boolean launchPending = false;

    public static ServiceWatchdog instance;

    public final Runnable launchWatchdog = new Runnable() {
        @Override
        public void run() {
            if (CmtService.isRunning()) {
                CLog.e("ServiceWatchdog", "Launch watchdog fired but service running", null);
            } else {
                CLog.w("ServiceWatchdog", "Launch Failed");

                SharedPreferences sp = Sp.get(context);

                sp.edit().putBoolean(AnomalyChecker.launchRequiredKey, true).apply();

                AnomalyChecker.get(context).checkNow("ServiceWatchdog");
            }
        }
    };

    public static synchronized ServiceWatchdog getInstance(Context context) {
        if (ServiceWatchdog.instance == null) {
            ServiceWatchdog.instance = new ServiceWatchdog(context);
        }

        return ServiceWatchdog.instance;
    }

    public ServiceWatchdog(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void onStarted() {
        // Within this class, launchPending only decides whether onStarted and onStopSelf log.
        if (launchPending) {
            CLog.i("ServiceWatchdog", "onStarted");
            launchPending = false;
        }
        handler.removeCallbacks(launchWatchdog);

        SharedPreferences sp = Sp.get(context);
        sp.edit().remove(AnomalyChecker.launchRequiredKey).apply();
    }

    public void onLaunchRequested() {
        launchPending = true;

        CLog.i("ServiceWatchdog", "onLaunchRequested");
        // Removing before posting restarts the countdown: requests at 0 s and 10 s give one firing
        // at 35 s, not two.
        handler.removeCallbacks(launchWatchdog);
        handler.postDelayed(launchWatchdog, 25*1000);
    }

    public void onStopSelf() {
        if (launchPending) {
            CLog.i("ServiceWatchdog", "onStopSelf");
            launchPending = false;
        }

        handler.removeCallbacks(launchWatchdog);
    }
}
