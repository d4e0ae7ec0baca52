/*
 * Singleton that starts, stops and backs up the trip recording service. handleIntent, its
 * TripStartHandler entry point, initializes the SDK, targets the intent at the service component
 * from internal configuration, and hands it to launchService. launchService refuses a background
 * start for an unimportant app, arms ServiceWatchdog for a real start, and chooses a foreground or
 * plain service start. A local broadcast receiver records when the app was last foregrounded in
 * persisted preferences, and backstopServiceWakeup uses that time, plus an upgrade flag, to
 * relaunch the service when needed.
 */
package com.talvario.sdk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;

public class ServiceManager implements TripStartHandler {

    public final CoreEnv env;

    public static ServiceManager instance;

    public BroadcastReceiver foregroundReceiver;

    public static String upgradeWakeupFlag = "APP_UPGRADED_WAKEUP_REQUIRED_FLAG";

    /**
     * Both getInstance overloads share one instance; whichever runs first decides the CoreEnv, and
     * later arguments are ignored.
     */
    public static synchronized ServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceManager(new DefaultCoreEnv(context.getApplicationContext()));
        }
        return instance;
    }

    public static synchronized ServiceManager getInstance(CoreEnv env) {
        if (instance == null) {
            instance = new ServiceManager(env);
        }
        return instance;
    }

    /**
     * The receiver is registered as soon as the instance exists, so foreground times are recorded
     * before any trip intent arrives.
     */
    public ServiceManager(CoreEnv env) {
        this.env = env;

        registerForegroundReceiver();
    }


    private void launchService(Intent launchIntent) {
        synchronized (this) {
            boolean serviceRunning = CmtService.isRunning();
            boolean serviceRunsInBackground = env.getConfiguration().doesServiceRunInBackground();

            AppImportance appImportance = BatteryOptimizationUtils.getAppImportance();
            // When the service is not running and is meant to run in the background, it is only
            // started if the app is in foreground, or one of a couple other acceptable states
            if (!serviceRunning &&
                    serviceRunsInBackground &&
                    appImportance != AppImportance.FOREGROUND &&
                    appImportance != AppImportance.FOREGROUND_SERVICE &&
                    appImportance != AppImportance.VISIBLE &&
                    appImportance != AppImportance.TOP_SLEEPING &&
                    appImportance != AppImportance.PERCEPTIBLE) {
                // The raw importance code from getMyMemoryState is logged beside the mapped value
                // to show why the start was refused.
                ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(myProcess);
                int code = myProcess.importance;
                CLog.w("ServiceManager", "Cannot start service in background when appImportance is "
                        + appImportance + " code=" + code);
                return;
            }

            CLog.di("ServiceManager", "launch", launchIntent + " already running=" + serviceRunning + " appImportance=" + appImportance);

            // The watchdog is armed only for a real start, so resending an intent to a running
            // service does not start its launch timer.
            if (!serviceRunning) {
                ServiceWatchdog.getInstance(env.getContext()).onLaunchRequested();
            }

            // On Android 8.0 and later a service started with startForegroundService must call
            // startForeground shortly afterwards, so that path is taken only when the service is
            // not set to run in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !serviceRunsInBackground) {
                env.getContext().startForegroundService(launchIntent);
            } else {
                env.getContext().startService(launchIntent);
            }

            // The Boolean has three states, and null is treated like false, so no notice is shown
            // when the restriction cannot be determined.
            final Boolean isBackgroundRestricted = BatteryOptimizationUtils.isBackgroundRestricted(env.getContext());
            if (isBackgroundRestricted != null && isBackgroundRestricted) {
                CLog.i("ServiceManager", "Notifying user background restricted");
                CmtNotificationManager.getInstance(env.getContext())
                        .display(ServiceNotificationType.BACKGROUND_RESTRICTED, -1);
            }
        }
    }

    private ComponentName getServiceComponent() {
        ComponentName serviceComponent = env.getInternalConfiguration().getComponentName(AppConfiguration.COMPONENT_NAME_FOR_TRIP_RECORDING_SERVICE);
        // Without a configured component every caller returns quietly, so no launch or stop is
        // attempted.
        if (serviceComponent == null) {
            CLog.e("ServiceManager", "Cannot find component name for Trip Recording Service", null);
            return null;
        } else {
            CLog.di("ServiceManager", "Trip Recording Service component", serviceComponent.toString());
            return serviceComponent;
        }
    }

    private void registerForegroundReceiver() {
        // The null check keeps one receiver per instance, and it listens on the local broadcast
        // manager, so only broadcasts sent inside the app reach it.
        if (foregroundReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");
            this.foregroundReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    recordForegroundTime();
                }
            };
            env.getLocalBroadcastManager().registerReceiver(foregroundReceiver, filter);
        }
    }

    public void stopTripService() {
        ComponentName serviceComponent = getServiceComponent();
        if (serviceComponent == null) {
            return;
        }
        Intent stopIntent = new Intent().setComponent(serviceComponent);
        env.getContext().stopService(stopIntent);
    }

    public void recordForegroundTime() {
        // Wall-clock time is stored, matching the System.currentTimeMillis used in
        // backstopServiceWakeup, so the elapsed value there compares like with like.
        final long nowMs = System.currentTimeMillis();
        env.getPersistedSp().edit().putLong("APP_FOREGROUNDED_MILLIS", nowMs).apply();
    }

    @Override
    public void handleIntent(Intent intent) {
        // Sdk.init runs before the component lookup, so it happens even when the intent is then
        // dropped.
        Sdk.init(env.getContext(), "ServiceManager", intent);

        ComponentName componentName = getServiceComponent();
        if (componentName == null) {
            return;
        }

        Intent launchIntent = intent;
        // A null intent is replaced by a default trip-start intent; a supplied intent is changed
        // in place by setComponent.
        if (launchIntent == null) {
            launchIntent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
        }
        launchIntent.setComponent(componentName);

        launchService(launchIntent);
    }

    /**
     * This method is intended to serve as a backstop to ensure the trip recording service is
     * running when it should be.
     */
    public synchronized void backstopServiceWakeup() {
        final boolean runsInBackground = env.getConfiguration().doesServiceRunInBackground();
        final long nowMs = System.currentTimeMillis();
        final long foregroundedMs = getForegroundedMillis();
        final long elapsed = nowMs - foregroundedMs;
        final long maxAppForegroundElapsed = env.getInternalConfiguration().getMaxAppForegroundElapsed();
        // Example: a limit of 3600000 ms and a last foreground two hours ago give elapsed 7200000,
        // so a stopped service is launched; an app never foregrounded reads 0 and exceeds any
        // positive limit.
        if (maxAppForegroundElapsed > 0 && // 0 means check shall not run
                elapsed > maxAppForegroundElapsed &&
                !CmtService.isRunning() && !runsInBackground) {

            CLog.w("ServiceManager", "backstopServiceWakeup, fg elapsed " + elapsed + ">" + maxAppForegroundElapsed);
            Intent i = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
            i.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 1);
            handleIntent(i);
        }

        // this is a second check of any extra backstops required after an upgrade.
        SharedPreferences sp = env.getPersistedSp();
        // Both checks can fire in one call, sending two launch intents with different belief
        // extras.
        if (sp.getBoolean(upgradeWakeupFlag, false)) {
            if (!runsInBackground) {
                CLog.i("ServiceManager", "backstopServiceWakeup, app upgrade triggering service launch");
                Intent i = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
                i.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 2);
                handleIntent(i);
            }
            // The flag is removed whether or not a launch was sent, so the upgrade check acts once
            // each time the flag is set.
            sp.edit().remove(upgradeWakeupFlag).apply();
        }
    }

    /** Return timestamp of the last time the app was foregrounded */
    public long getForegroundedMillis() {
        SharedPreferences sp = env.getPersistedSp();
        return sp.getLong("APP_FOREGROUNDED_MILLIS", 0);
    }

}
