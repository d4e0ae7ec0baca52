package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver to handle situations that occur while SDK is in standby mode (deactivated)
 */
public class StandbyModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialise the SDK before anything else here, because the managers used below come from
        // it.
        Sdk.init(context, "StandbyModeReceiver", intent);

        String cmd = intent.getAction();
        // An intent without an action cannot be routed, so it is logged and ignored.
        if (cmd == null) {
            CLog.w("StandbyModeReceiver", "Received null action");
            return;
        }
        switch (cmd) {
            case "com.talvario.action.ACTION_STANDBY_MODE_ENDED":
                CLog.i("StandbyModeReceiver", "Standby mode ended");
                StandbyModeManager.get(context).exitStandbyMode();
                break;
            case "com.talvario.action.ACTION_USER_AUTH_CHANGE":
                // A missing extra reads as -1. Any id that is zero or less counts as "no user".
                long shortUserId = intent.getLongExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", -1L);
                if (shortUserId > 0) {
                    // A user is logged in: nothing to do
                } else {
                    // No user: clear the standby alarm
                    StandbyModeManager.get(context).clearAlarm();
                }
                break;
            default:
                CLog.w("StandbyModeReceiver", "Received unexpected action=" + cmd);
                break;
        }
    }
}
