/*
 * Routes three broadcast actions to the FleetScheduleManager singleton after initialising the SDK.
 * A schedule start/stop turns the periodic worker on, or turns it off and clears the cached
 * schedule and its alarm. An auth change without a positive short user ID resets the manager. A
 * period-ended alarm recomputes the schedule.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FleetScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        FleetScheduleManager manager;

        Sdk.init(context, "FleetScheduleReceiver", intent);

        action = intent.getAction();
        if (action == null) {
            return;
        }

        manager = FleetScheduleManager.get(context);
        switch (action) {
            case "com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_START_STOP":
                boolean isStart = intent.getBooleanExtra("com.talvario.fleet.extra.EXTRA_RECORDING_SCHEDULE_START_STOP", false);
                if (isStart) {
                    manager.scheduleWorker();
                } else {
                    manager.cancelWorker();
                    manager.clearSchedule();
                }
                break;
            case "com.talvario.action.ACTION_USER_AUTH_CHANGE":
                long shortId = intent.getLongExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", -1L);
                // The default of -1 means a missing extra also resets the manager, just as a zero
                // or negative ID does.
                if (shortId <= 0) {
                    manager.reset();
                }
                break;
            case "com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED":
                manager.refreshSchedule();
                break;
            default:
                CLog.w("FleetScheduleReceiver", new StringBuilder("Unhandled action ").append(intent.getAction()).toString());
                break;
        }

    }

}
