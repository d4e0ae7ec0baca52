/*
 * Handles two broadcasts, a user sign-in change and a request to fetch configuration. On a sign-in
 * change it reloads the configuration. If a user is signed in, it then schedules a sync and
 * announces permissions already granted. If no user is signed in, it resets the drive database and
 * rotates the logs. Either way it then forwards the same action and user id to three other
 * receivers. A fetch request passes two boolean extras to ConfigFetcher.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.util.PermissionUtils;

/**
 * Handles user auth changes and config fetch requests.
 */
public class AuthReceiver extends BroadcastReceiver {
	
	private static final String TAG = "AuthReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action == null) {
			return;
		}
		
		switch (action) {
		case "com.talvario.action.ACTION_USER_AUTH_CHANGE":
			// A missing extra gives -1, and any value of 0 or less is treated as signed out.
			long shortUserId = intent.getLongExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", -1);

            boolean userAuthed = (shortUserId > 0);

			AppConfiguration.getConfiguration(context).reload(context, false, true);

			if (userAuthed) {
				Syncher.get(context).scheduleSync(true);

                // Local broadcasts tell listeners inside the app which permissions are already
                // held; each is sent only if that permission is granted.
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                if (PermissionUtils.hasMinimalLocationPermission(context)) {
                    localBroadcastManager.sendBroadcast(new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED"));
                    CLog.i(TAG, "broadcasting ACTION_LOCATION_PERMISSION_CHANGED");
                }
                if (PermissionUtils.hasUserActivityPermissions(context)) {
                    localBroadcastManager.sendBroadcast(new Intent("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED"));
                    CLog.i(TAG, "broadcasting ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                }
            } else {
				DriveDb.get(context).reset();
				// Logging is initialized with the application context before rotation, so rotate
				// runs on an initialized log.
				CLog.initialize(context.getApplicationContext());
				CLog.rotate(true);
			}

			//fan out the receiver notification
			final Class<?>[] receiverClasses = new Class<?>[]{StandbyModeReceiver.class, FleetScheduleReceiver.class, BgTripReceiver.class};
			// Explicit intents go to each receiver class in turn, after the local handling above
			// has finished.
			for(Class<?> receiverClass : receiverClasses){
                Intent fanOutIntent = new Intent(context, receiverClass);
                fanOutIntent.setAction("com.talvario.action.ACTION_USER_AUTH_CHANGE");
                fanOutIntent.putExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", shortUserId);

                context.sendBroadcast(fanOutIntent);
			}
			break;
		case "com.talvario.action.ACTION_FETCH_CONFIG":
			boolean useImmediate = intent.getBooleanExtra("com.talvario.extra.EXTRA_CLEAR_CACHE_BEFORE_FETCH", false);
			boolean useWifiOnly = intent.getBooleanExtra("com.talvario.extra.EXTRA_START_PERIODIC_FETCH", false);
			// Both flags default to false when the intent lacks the extra.
			ConfigFetcher.getInstance(context).scheduleFetch(useWifiOnly,useImmediate);
			break;
		default:
			// Any other action is logged and ignored.
			CLog.w(TAG, "Unhandled action " + intent.getAction());
			break;
		}
	}
}
