/*
 * Owns a single process-wide filter engine, either the native FilterEngine with the "filterengine"
 * library loaded or a FilterEngineStub in a fake environment. getFilterEngine and getInstance
 * create it lazily from the app configuration. The native engine is initialized with private "fil"
 * and "etc" directories and then configured from shared preferences; configure pushes settings
 * only when a fresh preference snapshot differs from the static lastConfig. A main-looper Handler
 * logs the engine clock every PERIODIC_UPDATE_INTERVAL_MS, and onTripStart restarts that cycle.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.talvario.FilterEngine.FilterEngine;
import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.FilterEngine.FilterEngineStub;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.util.ConfigUtil;
import com.talvario.sdk.util.Sp;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class FilterEngineManager {

    private static final String TAG = "FilterEngine";

    /**
     * Static and checked under the class lock, so the native library is loaded once per process.
     */
    public static boolean nativeLibLoaded = false;

    public final FilterEngineIF filterEngine;
    /**
     * Static, so the comparison in configure spans every manager in the process.
     */
    public static EngineConfig lastConfig = null;
    public final Handler handler;
    public static final long PERIODIC_UPDATE_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Reposts itself after each run, so the clock log continues until the callback is removed.
     */
    public final Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            logClock();
            handler.postDelayed(FilterEngineManager.this.periodicTask, PERIODIC_UPDATE_INTERVAL_MS);
        }
    };

    public static FilterEngineManager instance;
    public final Context context;
    public final Configuration configuration;

    public FilterEngineManager(Context context, Configuration configuration, boolean fakeEnv) {
        this.context = context;
        this.configuration = configuration;
        // The stub path loads no native code and skips initialize and configure.
        if (!fakeEnv) {
            CLog.i(TAG, "Loading native libraries");
            filterEngine = new FilterEngine();
            synchronized (FilterEngineManager.class) {
                if (!nativeLibLoaded) {
                    System.loadLibrary("filterengine");
                    nativeLibLoaded = true;
                }
            }
            // The engine is initialized before it is configured.
            initialize();
            configure(false);
        } else {
            CLog.w(TAG, "Skipping loading of native libraries");
            filterEngine = new FilterEngineStub();
        }
        logClock();
        // Bound to the main looper, so the periodic task runs on the main thread whatever thread
        // built the manager.
        handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(periodicTask, PERIODIC_UPDATE_INTERVAL_MS);
    }

    /**
     * Returns null instead of creating the engine when no manager exists.
     */
    @Deprecated
    synchronized public static FilterEngineIF peekFilterEngine() {
        if (instance == null) {
            return null;
        }
        return instance.getEngine();
    }

    private void initialize() {
        CLog.i(TAG, "initialize");
        File filDir = context.getDir("fil", Context.MODE_PRIVATE);
        File etcDir = context.getDir("etc", Context.MODE_PRIVATE);

        boolean throwInRelease = configuration.isReleaseMode();

        // Directory paths are passed with a trailing slash, and release mode sets the
        // throwInRelease flag.
        filterEngine.initialize(filDir.getAbsolutePath() + "/",
                etcDir.getAbsolutePath() + "/", 900, throwInRelease);
    }

    public void logClock() {
        long clock = filterEngine.getClock();
        CLog.i(TAG, "current filterengine clock time in epoch milliseconds " + clock);
    }

    public static long getPeriodicIntervalMs() {
        return PERIODIC_UPDATE_INTERVAL_MS;
    }

    public FilterEngineIF getEngine() {
        return filterEngine;
    }

    /**
     * Creates the manager on first use with the app configuration and fake-environment flag; later
     * contexts are ignored.
     */
    synchronized public static FilterEngineIF getFilterEngine(Context ctx) {
        if (instance == null) {
            instance = new FilterEngineManager(ctx, AppConfiguration.getConfiguration(ctx), Device.isFakeEnvironment);
        }
        return instance.getEngine();
    }

    /**
     * Forces creation through getFilterEngine, then returns the manager itself.
     */
    synchronized public static FilterEngineManager getInstance(Context context) {
        getFilterEngine(context);
        return instance;
    }

    /**
     * Turns raw sensor data on or off; the engine is reconfigured only when the value differs
     * from the one last applied.
     */
    public void setRawMode(boolean rawMode) {
        configure(rawMode);
    }

    /**
     * Logs the engine clock at the trip start and restarts the ten-minute clock log from there.
     */
    public void onTripStart() {
        // Removing first keeps a single copy of the task queued and restarts its ten-minute
        // interval.
        handler.removeCallbacks(periodicTask);
        logClock();
        handler.postDelayed(periodicTask, PERIODIC_UPDATE_INTERVAL_MS);
    }

    /**
     * The argument becomes enableRawData. After setRawMode(false), setRawMode(true) differs and
     * reconfigures the engine; calling setRawMode(true) again with unchanged preferences is
     * skipped.
     */
    public void configure(boolean forceApply) {
        EngineConfig newConfig = new EngineConfig(forceApply);
        if (!newConfig.equals(lastConfig)) {
            filterEngine.configure(newConfig.enableGyro, newConfig.enableMag, newConfig.enablePressure,
                    newConfig.enableGrav, newConfig.enableRawData, newConfig.jsonTree, newConfig.defaultSampleRate, newConfig.gyroDataFormatString);
            CLog.i(TAG, "FilterEngine config has changed. FilterEngine configured. Old config: "
                    + lastConfig
                    + " New config: " + newConfig);
            lastConfig = newConfig;
        } else {
            CLog.i(TAG, "FilterEngine config has not changed. FilterEngine not configured.");
        }
    }

    private static class EngineConfig {
        public final boolean enableGyro;
        public final boolean enableMag;
        public final boolean enablePressure;
        public final boolean enableGrav;
        public final boolean enableRawData;
        public final String jsonTree;
        public final int defaultSampleRate;
        public final String gyroDataFormatString;

        /**
         * Snapshots preferences at construction: gyro is always on, gravity always off, the sample
         * rate defaults to -1 and the gyro format to "%.3f".
         */
        public EngineConfig(boolean isFilterEngineOnBoard) {
            final SharedPreferences sp = Sp.get();
            this.enableGyro = true;
            this.enableMag = sp.getBoolean("sensor_mag_enabled", AppConfiguration.PREF_RECORD_MAGNETOMETER_DEFAULT);
            this.enablePressure = sp.getBoolean("sensor_pressure_enabled", AppConfiguration.PREF_RECORD_PRESSURE_DEFAULT);
            this.enableGrav = false;
            this.enableRawData = isFilterEngineOnBoard;
            final String jsonConfig = Sp.get().getString("filterengine_config_json", "");
            this.jsonTree = ConfigUtil.createFeJsonConfigString(jsonConfig);
            this.defaultSampleRate = Sp.getPreferenceAsInteger(Sp.get(), -1, "accel_gyro_sample_rate_hz",
                "-1");
            this.gyroDataFormatString = Sp.get().getString("filterengine_gyro_data_format_string",
                    "%.3f");
        }

        /**
         * Compares all eight fields, so a change to any preference also triggers reconfiguration.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            EngineConfig that = (EngineConfig) o;
            return this.enableGyro == that.enableGyro && this.enableMag == that.enableMag && this.enablePressure == that.enablePressure && this.enableGrav == that.enableGrav && this.enableRawData == that.enableRawData && this.defaultSampleRate == that.defaultSampleRate && Objects.equals(this.gyroDataFormatString, that.gyroDataFormatString) && Objects.equals(this.jsonTree, that.jsonTree);
        }

        @Override
        public String toString() {
            return "{" +
                    "enableGyro=" + enableGyro +
                    ", enableMag=" + enableMag +
                    ", enablePressure=" + enablePressure +
                    ", enableGrav=" + enableGrav +
                    ", enableRawData=" + enableRawData +
                    ", jsonTree=" + jsonTree +
                    ", defaultSampleRate=" + defaultSampleRate +
                    ", gyroDataFormatString=" + gyroDataFormatString +
                    '}';
        }
    }
}
