/*
 * Static helpers: scheduleBackgroundJobs starts background tasks, schedules a sync and the
 * periodic battery-charging worker, then logs under the caller's tag. The deprecated pair reports
 * why trip recording cannot start, and recording counts as enabled only when that list is empty.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

public class ServiceUtils {

    public static void scheduleBackgroundJobs(String tag, Context contextIn) {
        AppConfiguration.startBackgroundTasks(contextIn, true, false);

        Syncher.get(contextIn).scheduleSync(true);

        BatteryChargingWorker.schedulePeriodic(contextIn);

        CLog.i(tag, "scheduleBackgroundJobs");
    }

    @Deprecated
    public static List<NonStartReasons> getNonStartReasons(Context context){
        return NonStartManager.get(new DefaultCoreEnv(context)).getNonStartReasons();
    }

    @Deprecated
    public static boolean isTripRecordingEnabled(Context context){
        return getNonStartReasons(context).isEmpty();
    }
}
