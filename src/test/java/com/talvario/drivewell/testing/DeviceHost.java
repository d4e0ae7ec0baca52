package com.talvario.drivewell.testing;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's stand-ins for the phone the SDK records on, handed to the app the way the OS hands them:
 * time passing (the device clock, and the server stand-in's with it), GPS fixes through the location
 * manager, an accelerometer and a gyroscope through the sensor manager, and the app's started services
 * (created once, each start intent through onStartCommand, destroyed on stopService / stopSelf).
 */
public final class DeviceHost {
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static Application owner;
    private static int startId;
    private static Sensor accelerometer;
    private static Sensor gyroscope;
    private static long lastFix;

    private DeviceHost() {
    }

    /** Gives the phone its motion sensors; call before the SDK's service starts. */
    public static void installSensors() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
    }

    /**
     * Puts the phone on a working Wi-Fi network: connected, validated (Internet reachable), unmetered,
     * and tells the app's network callbacks (WorkManager's constraint tracker among them).
     */
    public static void connectNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING).build();
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, caps);
        }
    }

    /** Lets the given seconds pass on the device (and the server), a second at a time. */
    public static void pass(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            StubServer.advance(1000);
            sample();
            Thread.sleep(15);
            followServices();
        }
        App.idle();
        followServices();
    }

    /**
     * Lets time pass on the device until the condition holds; fails once maxSeconds have passed on the
     * device and at least a minute in real time (the app's network and database work runs on real
     * threads, slower on a busy host).
     */
    public static void passUntil(String what, int maxSeconds, java.util.concurrent.Callable<Boolean> condition)
            throws Exception {
        long realUntil = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        for (int i = 0; ; i++) {
            if (Boolean.TRUE.equals(condition.call())) return;
            if (i >= maxSeconds && System.nanoTime() > realUntil) {
                throw new AssertionError("not within " + maxSeconds + " s: " + what);
            }
            pass(1);
        }
    }

    /** Drives straight east from (lat, lon) at the given speed for the given seconds, one GPS fix a second. */
    public static void drive(double lat, double lon, float metersPerSecond, int seconds) throws Exception {
        double degPerMeter = 1 / (111_320 * Math.cos(Math.toRadians(lat)));
        for (int i = 0; i < seconds; i++) {
            gpsFix(lat, lon + i * metersPerSecond * degPerMeter, metersPerSecond, 90f);
            pass(1);
        }
    }

    /**
     * One GPS fix, timed now on the device. GPS time never runs backwards, though the device's Clock may step
     * back a little when it re-syncs with the server.
     */
    public static void gpsFix(double lat, double lon, float speed, float bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setAccuracy(5f);
        l.setAltitude(50);
        l.setTime(lastFix = Math.max(com.talvario.sdk.Clock.now(), lastFix + 1));
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** The running instance of a service class, or null. */
    public static synchronized <T extends Service> T service(Class<T> type) {
        for (ServiceController<? extends Service> c : SERVICES.values()) {
            if (type.isInstance(c.get())) return type.cast(c.get());
        }
        return null;
    }

    /** Creates / starts / destroys the app's own services as the app asked since the last call. */
    @SuppressWarnings("unchecked")
    public static synchronized void followServices() throws Exception {
        Application app = app();
        if (owner != app) {
            SERVICES.clear();
            owner = app;
        }
        ShadowApplication shadowApp = shadowOf(app);
        Intent started;
        while ((started = shadowApp.getNextStartedService()) != null) {
            if (started.getComponent() == null
                    || !started.getComponent().getPackageName().equals(app.getPackageName())) {
                continue;
            }
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> controller = SERVICES.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
                SERVICES.put(name, controller);
            }
            controller.withIntent(started).startCommand(0, ++startId);
        }
        Intent stopped;
        while ((stopped = shadowApp.getNextStoppedService()) != null) {
            if (stopped.getComponent() != null) destroy(stopped.getComponent().getClassName());
        }
        for (String name : SERVICES.keySet().toArray(new String[0])) {
            if (shadowOf(SERVICES.get(name).get()).isStoppedBySelf()) destroy(name);
        }
    }

    private static void sample() {
        if (accelerometer == null) return;
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        long now = SystemClock.elapsedRealtimeNanos();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0.1f, 0.2f, 9.81f}).setTimestamp(now).build(), accelerometer);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[]{0.01f, 0.0f, 0.02f}).setTimestamp(now).build(), gyroscope);
    }

    private static void destroy(String name) {
        ServiceController<? extends Service> controller = SERVICES.remove(name);
        if (controller != null) controller.destroy();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
