/*
 * Logs app foreground entry when the owner starts and exit when it stops, using an
 * AppAnalyticsManager built from the given context. The other callbacks do nothing beyond one log
 * line on create.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class CmtLifecycleObserver implements DefaultLifecycleObserver {
    public final AppAnalyticsManager analyticsManager;

    public CmtLifecycleObserver(Context context) {
        analyticsManager = new AppAnalyticsManager(context);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        CLog.i("CmtLifecycleListener", "Created lifecycle observer");
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // Nothing is counted here, so each start of the owner logs one entry with no guard against
        // repeats.
        analyticsManager.logAppDidEnterForeground();
    }

    @Override
    public void onResume(LifecycleOwner owner) {

    }

    @Override
    public void onPause(LifecycleOwner owner) {

    }

    @Override
    public void onStop(LifecycleOwner owner) {
        analyticsManager.logAppDidExitForeground();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {

    }
}
