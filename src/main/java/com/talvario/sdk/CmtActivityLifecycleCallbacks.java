/*
 * Reports app foreground and background transitions to the analytics manager by counting
 * activities that have started but not yet stopped. Foreground entry is logged when the count
 * rises from zero, and exit is logged when the last activity stops. A stop caused by a
 * configuration change skips the exit log, and the flag it leaves set also skips the entry log on
 * the next start, so a recreated activity does not log a spurious exit and re-entry.
 */
package com.talvario.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class CmtActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public int runningActivityCount = 0;
    public AppAnalyticsManager analyticsManager;
    public boolean changingConfigurations = false;
    public CmtActivityLifecycleCallbacks(AppAnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        CLog.i("CmtActivityLifecycleCallbacks", "Created CmtActivityLifecycleCallbacks");
    }

    @Override
    public void onActivityCreated(Activity act, Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onActivityStarted(final Activity act) {
        if (runningActivityCount == 0 && !changingConfigurations) {
            analyticsManager.logAppDidEnterForeground();
        }

        runningActivityCount += 1;
    }

    @Override
    public void onActivityResumed(Activity act) {
        // do nothing
    }

    @Override
    public void onActivityPaused(Activity act) {
        // do nothing
    }

    @Override
    public void onActivityStopped(final Activity act) {
        // The flag persists until the next stop; for example, after rotation the count drops to 0
        // silently, and the recreated activity's start sees the flag still true.
        changingConfigurations = act.isChangingConfigurations();

        if (runningActivityCount == 1 && !changingConfigurations) {
            analyticsManager.logAppDidExitForeground();
        }
        else if (runningActivityCount < 1) {
            // An unmatched stop returns before decrementing, so the counter never goes negative.
            CLog.i("CmtActivityLifecycleCallbacks", String.format("onActivityStopped called for activity %s even though current number of running activities is zero", act.getClass().getCanonicalName()));
            return;
        }

        runningActivityCount -= 1;
    }

    @Override
    public void onActivitySaveInstanceState(Activity act, Bundle outState) {
        // do nothing
    }

    @Override
    public void onActivityDestroyed(Activity act) {
        // do nothing
    }
};
