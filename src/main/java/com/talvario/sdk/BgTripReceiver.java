/*
 * Feeds broadcast intents and self-issued bootstrap events into the BgTripDetector queue.
 * onReceive forwards incoming intents only when feature H is enabled, and attaches a completion
 * task that logs handling slower than five seconds. poke and bootstrap share the static
 * lastBootstrapTime, updated under the class lock, so bootstraps requested through poke happen at
 * most once per five minutes of uptime.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class BgTripReceiver extends BroadcastReceiver {
    /**
     * Uptime in ms of the last bootstrap, 0 until the first one. It is written under the class
     * lock and slow receives log it as an id.
     */
    public static long lastBootstrapTime;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final String action = intent.getAction();
        FeatureFlags flags = FeatureFlags.getInstance(context);
        if (!(flags.isFeatureH())) {
            return;
        }

        final long startTime = SystemClock.elapsedRealtime();

        Sdk.init(context, "BgTripReceiver", intent);

        CyclicIdTask task = new CyclicIdTask() {
            @Override public void run() {
                // Measured from entry into onReceive, so time spent waiting in the detector queue
                // counts toward the 5-second threshold.
                long duration = SystemClock.elapsedRealtime() - startTime;
                if ( duration > 5000L) {
                    CLog.w("BgTripReceiver", "finished id=" + lastBootstrapTime + " duration=" + duration
                            + " " + action.replace("com.talvario.bgtripdetector.", ""));
                }
            }};
        BgTripDetector.getInstance(context).enqueueEvent(intent, task);
    }

    public static void bootstrap(String trigger, Context context) {
        synchronized (BgTripReceiver.class) {
            lastBootstrapTime = SystemClock.uptimeMillis();
        }

        CyclicIdTask task = new CyclicIdTask() {
            @Override public void run() {
                // nothing to do on completion
            }
        };

        Intent intent = new Intent("com.talvario.bgtripdetector.action.ACTION_BOOTSTRAP");
        BgTripDetector.getInstance(context).enqueueEvent(intent, task);
    }

    public static void poke(String trigger, Context context) {
        final boolean bootstrap;
        synchronized (BgTripReceiver.class) {
            long now = SystemClock.uptimeMillis();
            // Example: after a bootstrap at uptime 100,000 ms, a poke at 350,000 ms does nothing
            // (250,000 ≤ 300,000), while a poke at 401,000 ms bootstraps again. uptimeMillis stops
            // during deep sleep, so the window counts awake time.
            if (lastBootstrapTime != 0
                    && now - lastBootstrapTime <= TimeUnit.MINUTES.toMillis(5)) {
                bootstrap = false;
            } else {
                CLog.i("BgTripReceiver", "poke->bootstrap, trigger=" + trigger);
                lastBootstrapTime = now;
                bootstrap = true;
            }
        }
        // bootstrap runs outside the lock and sets lastBootstrapTime again before enqueueing.
        if (bootstrap) {
            bootstrap(trigger, context);
        }
    }
}
