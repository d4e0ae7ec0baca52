/*
 * Starts or restarts the trip service in reaction to system and fleet-schedule broadcasts, after
 * first initializing the SDK. shouldResume is true when running in the foreground is preferred, or
 * when a fleet user is on duty. Boot starts the service only when shouldResume holds, and package
 * replacement then stops it, waits a second and starts it again. A schedule-period end always
 * starts it, while reboot and shutdown are only logged. Every start passes the incoming intent to
 * ServiceManager.handleIntent.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talvario.sdk.util.DebugUtils;

/**
 * Starts or restarts the service after boot, package replacement or the end of a fleet schedule period.
 */
public class AutoStartReceiver extends BroadcastReceiver {

	/**
	 * The one-second sleep separates the stop from the new start; an interrupt is logged and the
	 * start still happens.
	 */
	private void restartService(Context context, Intent intent, String reason) {
		CLog.i("AutoStartReceiver", "restartService: stopping");
		ServiceManager svcMgr = ServiceManager.getInstance(context);
		svcMgr.stopTripService();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.e("AutoStartReceiver", e.toString());
		}

		CLog.i("AutoStartReceiver", "restartService: starting");
		startService(context, intent, reason);
	}
	
	private void startService(Context context, Intent intent, final String reason) {
		CLog.i("AutoStartReceiver", "startService: " + reason);
		ServiceManager mgr = ServiceManager.getInstance(context);
		mgr.handleIntent(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs before any configuration lookup below, which depends on the SDK being set up.
		Sdk.init(context,"AutoStartReceiver",intent);
		
		final String action = intent.getAction();

		if(action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			CLog.i("AutoStartReceiver", "ACTION_MY_PACKAGE_REPLACED, new version=" + AppConfiguration.getConfiguration(context).getAppVersion());
			// Background jobs are rescheduled after every upgrade, whether or not the service
			// resumes.
			ServiceUtils.scheduleBackgroundJobs("AutoStartReceiver", context);
		}

		// Computed once and shared by the boot and package-replaced branches.
		final boolean shouldResume = AppConfiguration.getConfiguration(context).isRunningServiceInForegroundPreferred()
				|| (AppConfiguration.getConfiguration(context).isFleetUser() && !FleetScheduleManager.get(context).isOffDuty());

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			CLog.w("AutoStartReceiver", "Device boot completed");
			if (shouldResume) {
				startService(context, intent, "boot");
			}
		}

		if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
				&& shouldResume) {
			CLog.i("AutoStartReceiver", "My package replaced");
			restartService(context, intent, "pkg_replaced");
			DebugUtils.toast(context, "AutoStartReceiver", "Restarted driving monitor after upgrade", false);
		}
		
		// Unlike boot and upgrade, this path starts the service without checking shouldResume.
		if (action.equals("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED")) {
			startService(context, intent, "fleet_onduty");
		}

		if(action.equals("android.intent.action.REBOOT")) {
			CLog.w("AutoStartReceiver", "Device reboot");
		}
		if(action.equals("android.intent.action.ACTION_SHUTDOWN")) {
			CLog.w("AutoStartReceiver", "Device shutdown");
		}
	}
}
