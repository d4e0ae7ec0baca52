package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import app.helpers.Helpers;

public class Sdk {

    /**
     * Set once under the CmtService class lock and never cleared in this class.
     */
    public static boolean initialized;
    public static boolean debugLogging = false;

    public static void shutdown() {
    }

    public static void initCore(Context context, String tag) {
        // The flag is set before any work, so only the first caller initializes. A concurrent
        // caller returns at once, possibly before the first has finished.
        synchronized (CmtService.class) {
            if (initialized) return;
            initialized = true;
        }
        CoreEnv env = new DefaultCoreEnv(context);
        RemoteActionDispatcher.get(env);
        CLog.initialize(context);
        TrustKitManager.get(context, AppConfiguration.getConfiguration(context), com.talvario.sdk.types.Device.isFakeEnvironment);
        CLog.i(tag, Helpers.newBuilder("init pid=").append(android.os.Process.myPid()).toString());
        // the HTTP clients read TrustKitManager.get(); pins come from the app's network security config, if it has one
        TrustKitManager.get(context, env.getConfiguration(), context.getResources().getIdentifier("network_security_config", "xml", context.getPackageName()) == 0);
        FilterEngineManager.getFilterEngine(context);
        PassiveManager.getInstance(context);
        BgTripDetector.getInstance(context);
        CmtLocationManager.get(env);
        SharedPreferences sp = Sp.getPersisted(context);
        // Defaults to true, so a missing flag counts as a fresh install. The flag is cleared
        // before the jobs are scheduled and APP_INSTALLED is recorded.
        if (sp.getBoolean("SDK_FIRST_INSTALL", true)) {
            env.getPersistedSp().edit().putBoolean("SDK_FIRST_INSTALL",  false).apply();
            ServiceUtils.scheduleBackgroundJobs("Sdk", context);
            env.getEventsManager().record(DeviceEvent.APP_INSTALLED);
        }
        // Recorded on every first init in a process, after any install event.
        env.getEventsManager().record(DeviceEvent.LIBRARY_INITIALIZED);
    }

    public static void init(Context context, String tag, String trigger) {
        initCore(context, tag);
        // The trigger is logged only when debugLogging is on; a null trigger is logged as text.
        if (debugLogging) {
            CLog.i(Helpers.concatPair(tag, "-INIT"), trigger == null ? "null trigger" : trigger);
        }
    }

    public static void init(Context context, String tag) {
        initCore(context, tag);
        if (debugLogging) {
            CLog.i(tag + "-INIT", "null trigger");
        }
    }

    public static void init(Context context, String tag, Intent intent) {
        initCore(context, tag);
        if (debugLogging) {
            CLog.i(Helpers.concatPair(tag, "-INIT"), (intent != null) ? StringUtils.getString(intent) : "null intent");
        }
    }
}
