/*
 * Watches device state that drive detection depends on: Bluetooth, location services and
 * permissions, activity-recognition and push-notification permission, and the network environment.
 * It reacts by showing or hiding service notifications and recording device events. Every request
 * is turned into a message on one lazily created HandlerThread, so the cached last-seen values and
 * network state are touched only from that thread. Checks do nothing until the user's login status
 * has arrived from UserManager. Each event is recorded only when a value differs from its cached
 * copy, and clearing the cache makes the next check record the current state again.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.internal.types.NetworkEnvironment;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.TagUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnomalyChecker {

    /**
     * SharedPreferences key for a flag that runFgBgChecks removes once the app is seen in the
     * foreground.
     */
    public static String launchRequiredKey = "APP_LAUNCH_REQUIRED_FLAG";
    /**
     * SharedPreferences key holding the push-notification permission value seen in the previous
     * check.
     */
    public static String notificationPermissionKey = "NOTIFICATION_PERMISSION";

    /**
     * Process-wide instance created by get(); the constructor is public, so other instances can
     * still be built directly.
     */
    public static AnomalyChecker instance;

    public final ScreenStateChecker powerStateHelper;
    public final DeviceEventsManager eventsManager;
    public final Context context;
    public final ConnectivityManager connectivityManager;
    public final TelephonyManager telephonyManager;
    public final WifiManager wifiManager;

    /**
     * Last value seen or recorded for each checked item; null means unknown, so the next check
     * records an event whatever the current value is.
     */
    public DeviceEvent lastBtEvent = null;
    public Boolean lastNetLocPermission = null;
    public Device.LocationPermissionState lastGpsPermissionState = null;
    public Boolean lastNetLocEnabled = null;
    public Boolean lastGpsEnabled = null;
    public Boolean lastActivityPermission = null;
    /**
     * Cleared when LocationManager can't be obtained, so LOCATION_SERVICES_MISSING is recorded
     * once rather than on every check.
     */
    public boolean locationServicesAvailable = true;

    public LocalBroadcastManager broadcaster;

    /**
     * Last network environment pushed to TupleWriter; null forces the next environment check to
     * treat the state as changed.
     */
    public NetworkEnvironment networkEnvironment;

    /**
     * Synchronized so concurrent first calls still build a single instance. The stored context is
     * the application context, which outlives any Activity passed in.
     */
    public static synchronized AnomalyChecker get(Context context) {
        if (instance == null) {
            instance = new AnomalyChecker(
                    context.getApplicationContext(),
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE),
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE),
                    (WifiManager) context.getSystemService(Context.WIFI_SERVICE),
                    new ScreenStateChecker(context),
                    DeviceEventsManager.getInstance(context));
        }
        return instance;
    }

    /**
     * The constructor only stores its collaborators and listens for permission broadcasts. The
     * handler thread is not started until the first message is posted.
     */
    public AnomalyChecker(Context context,
                           ConnectivityManager connectivityManager,
                           TelephonyManager telephonyManager,
                           WifiManager wifiManager,
                           ScreenStateChecker powerStateHelper,
                           DeviceEventsManager eventsManager) {
        this.context = context;
        this.connectivityManager = connectivityManager;
        this.telephonyManager = telephonyManager;
        this.wifiManager = wifiManager;
        this.broadcaster = LocalBroadcastManager.getInstance(context);
        this.powerStateHelper = powerStateHelper;
        this.eventsManager = eventsManager;

        // Receives app-local broadcasts through LocalBroadcastManager, not system-wide ones, so
        // only senders in this process reach it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
        filter.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
        broadcaster.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                        checkNow("gps_permission");
                        break;
                    case "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED":
                        break;
                    default:
                        return;
                }
                // Both known actions reach this call. The location action has already posted one
                // check inside the switch, and any other action returns before reaching it.
                checkNow("ua_permission");
            }
        }, filter);
    }

    /**
     * Posts an environment check. The throttled variant pushes only if the environment changed;
     * the must-log variant pushes even when it is unchanged.
     */
    public void checkNetworkEnvironmentNow(boolean throttled) {
        CheckHandler handler = getHandler();
        int action = throttled ? CheckHandler.MSG_NETWORK_ENV_CHANGED_THROTTLED : CheckHandler.MSG_NETWORK_ENV_CHANGED_MUST_LOG;
        // Dropping a pending message of the same type first leaves at most one of each kind
        // queued.
        handler.removeMessages(action);
        handler.sendEmptyMessage(action);
    }

    /**
     * The argument isn't used; every caller gets the same full check.
     */
    public void checkNow(String message) {
        getHandler().sendEmptyMessage(CheckHandler.MSG_CHECK);
    }

    /**
     * Active posts MSG_INIT and inactive posts MSG_DEINIT. Both clear the cached values, and the
     * network callback is registered or dropped to match.
     */
    public void setActive(boolean active) {
        getHandler().sendEmptyMessage(active ? CheckHandler.MSG_INIT : CheckHandler.MSG_DEINIT);
    }

    /**
     * Resets the last-seen values so the next check records every item afresh.
     * lastActivityPermission is not reset here, so that item is recorded again only on a real
     * change.
     */
    private void clearCachedState() {
        lastBtEvent = null;
        lastNetLocPermission = null;
        lastGpsPermissionState = null;
        lastNetLocEnabled = null;
        lastGpsEnabled = null;

        locationServicesAvailable = true;
    }

    /**
     * Guards the lazy creation of handler in getHandler.
     */
    public final Object lock = new Object();
    public CheckHandler handler;
    /**
     * Set to false when registering the network callback throws SecurityException; after that both
     * network methods return at once.
     */
    public boolean enabled = true;

    /**
     * Creates the handler thread under lock. The login subscription is made outside the lock, and
     * only by the caller that created the handler, so it happens exactly once.
     */
    public CheckHandler getHandler() {
        boolean created = false;
        CheckHandler result;
        synchronized (lock) {
            if (handler == null) {
                HandlerThread ht = new HandlerThread("AnomalyChecker");
                ht.start();
                handler = new CheckHandler(ht.getLooper());
                created = true;
            }
            result = handler;
        }
        if (created) {
            final CheckHandler finalHandler = result;
            UserManager userManager = UserManager.get(context);
            // Each login update becomes a message: a user id above zero means logged in, and zero
            // or less means logged out. CheckHandler learns loggedIn only through these messages.
            userManager.subscribe(new OnNextObserver<Long>() {
                @Override
                public void onNext(Long userId) {
                    finalHandler.sendEmptyMessage(userId > 0
                            ? CheckHandler.MSG_LOGGED_IN
                            : CheckHandler.MSG_LOGGED_OUT);
                }
            });
            AnomalyListener.get(context);
        }
        return result;
    }

    /*package*/class CheckHandler extends Handler {
        /**
         * Message codes. MSG_CHECK runs device checks, and the NETWORK_ENV codes push the network
         * environment.
         */
        static final int MSG_CHECK = 1000;
        static final int MSG_INIT = 1001;
        static final int MSG_DEINIT = 1002;
        static final int MSG_NETWORK_ENV_CHANGED_MUST_LOG = 1003;
        static final int MSG_LOGGED_IN = 1004;
        static final int MSG_LOGGED_OUT = 1005;
        static final int MSG_NETWORK_ENV_CHANGED_THROTTLED = 1006;

        /**
         * The message that last called updateNetworkCallback, kept even when nothing changed.
         * checkNetworkEnvironment keeps the callback registered only while this is MSG_INIT.
         */
        public int last = 0;
        public boolean registered = false;
        /**
         * Null until the first login message. Until then MSG_CHECK runs nothing, because the
         * checks need to know whether to show or hide notifications.
         */
        public Boolean loggedIn = null;
        public ConnectivityManager.NetworkCallback networkCallback;

        /**
         * Networks that currently report the internet capability, keyed by network; it feeds
         * NetworkEnvironment.getInstance.
         */
        public Map<Network, NetworkCapabilities> capabilityMap;

        /**
         * Brings the callback registration in line with the required state and changes it only on
         * a transition, so repeated messages don't register twice. Registration is needed only
         * when network-environment logging is enabled, the user is known to be logged in, and the
         * message isn't MSG_DEINIT.
         */
        public void updateNetworkCallback(int msg) {
            // network monitoring stays off once registering the callback has thrown
            if (!enabled) {
                return;
            }
            InternalConfiguration intConfiguration = InternalConfiguration.get(context);
            boolean required =
                    intConfiguration.isNetworkEnvLoggingEnabled() &&
                    Boolean.TRUE.equals(loggedIn) &&
                    msg != MSG_DEINIT;
            if (registered != required) {
                if (required) {
                    NetworkRequest request = new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build();
                    // From Android O the handler overload delivers callbacks on this thread. Below
                    // O callbacks run on a system thread, which is why the capability map is a
                    // ConcurrentHashMap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            connectivityManager.registerNetworkCallback(request, getNetworkCallback(), this);
                        } catch (SecurityException e) {
                            CLog.e("AnomalyChecker", "registerNetworkCallback", e);
                            enabled = false;
                            return;
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        connectivityManager.registerNetworkCallback(request, getNetworkCallback(), this);
                    } else {
                        connectivityManager.registerNetworkCallback(request, getNetworkCallback());
                    }
                } else {
                    // Clearing the field makes the next registration build a fresh callback
                    // object.
                    connectivityManager.unregisterNetworkCallback(getNetworkCallback());
                    networkCallback = null;
                }
                registered = required;
            }
            last = msg;
        }

        /**
         * Synchronized lazy creation, because callbacks and handler messages may ask for the map
         * from different threads.
         */
        public synchronized Map<Network, NetworkCapabilities> getCapabilityMap() {
            if (capabilityMap == null) {
                capabilityMap = new ConcurrentHashMap<Network,NetworkCapabilities>();
            }
            return capabilityMap;
        }

        /**
         * Debounces bursts of callback events into one must-log check. For example, callbacks at 0
         * s, 1 s and 2 s each cancel the pending message, leaving a single check at 7 s.
         */
        public void scheduleNetworkCheck() {
            removeMessages(MSG_NETWORK_ENV_CHANGED_MUST_LOG);
            sendEmptyMessageDelayed(MSG_NETWORK_ENV_CHANGED_MUST_LOG, 5000);
        }

        public CheckHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            boolean runChecks = false;
            switch (msg.what) {
                // MSG_INIT also drops the stored environment, so the first check after init always
                // pushes one.
                case MSG_INIT:
                    clearCachedState();
                    networkEnvironment = null;
                    updateNetworkCallback(MSG_INIT);
                    break;
                case MSG_DEINIT:
                    clearCachedState();
                    updateNetworkCallback(MSG_DEINIT);
                    break;
                case MSG_LOGGED_IN:
                    // Only the first login status triggers the checks after the switch. A later
                    // change of status updates loggedIn and the callback but runs no checks.
                    runChecks = (loggedIn == null);
                    loggedIn = Boolean.TRUE;
                    updateNetworkCallback(MSG_LOGGED_IN);
                    break;
                // There is no break here: after storing the logged-out state, control continues
                // into the MSG_CHECK case. The checks then run with loggedIn false, which hides
                // every service notification.
                case MSG_LOGGED_OUT:
                    runChecks = (loggedIn == null);
                    loggedIn = Boolean.FALSE;
                    updateNetworkCallback(MSG_LOGGED_OUT);
                case MSG_CHECK:
                    if (loggedIn != null) {
                        runChecks(loggedIn);
                    }
                    break;
                case MSG_NETWORK_ENV_CHANGED_MUST_LOG:
                    checkNetworkEnvironment(true);
                    break;
                case MSG_NETWORK_ENV_CHANGED_THROTTLED:
                    checkNetworkEnvironment(false);
                    break;
            }
            if (runChecks) {
                runChecks(loggedIn);
            }
        }

        /**
         * Creates the callback lazily and reuses it until it is unregistered, so
         * unregisterNetworkCallback receives the same object that was registered.
         */
        public ConnectivityManager.NetworkCallback getNetworkCallback() {
            if (networkCallback == null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        Map<Network, NetworkCapabilities> map = getCapabilityMap();
                        NetworkCapabilities previousCapabilities = map.get(network);
                        // A network that loses the internet capability is removed rather than
                        // stored, so the map holds only networks with internet access.
                        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            map.put(network, networkCapabilities);
                        } else {
                            map.remove(network);
                        }
                        scheduleNetworkCheck();
                    }

                    @Override
                    public void onLost(Network network) {
                        // A lost network leaves the map, and the environment is rechecked after
                        // the debounce delay.
                        NetworkCapabilities removed = getCapabilityMap().remove(network);
                        scheduleNetworkCheck();
                    }
                };
            }
            return networkCallback;
        }

        /**
         * Builds the current environment from the telephony and Wi-Fi managers and the capability
         * map, then compares it with the last one pushed.
         */
        public void checkNetworkEnvironment(boolean notifyEvenIfNoChanges) {
            // network monitoring stays off once registering the callback has thrown
            if (!enabled) {
                return;
            }

            NetworkEnvironment current = NetworkEnvironment.getInstance(telephonyManager, wifiManager, getCapabilityMap());
            if (!current.equals(networkEnvironment)) {
                CLog.i("AnomalyChecker", "NetEnv changed " + networkEnvironment + "->" + current);
                networkEnvironment = current;
                TupleWriter.pushNetworkEnvironment(networkEnvironment);
            } else if (notifyEvenIfNoChanges) {
                networkEnvironment = current;
                CLog.i("AnomalyChecker", "Logging unchanged NetEnv " + networkEnvironment);
                TupleWriter.pushNetworkEnvironment(networkEnvironment);
            }

            // Unless the last callback update came from MSG_INIT, the callback is unregistered
            // after this one check. Continuous monitoring therefore lasts only while last stays
            // MSG_INIT.
            if (last != MSG_INIT) {
                if (registered) {
                    connectivityManager.unregisterNetworkCallback(getNetworkCallback());
                    networkCallback = null;
                    registered = false;
                }
            }
        }
    }



    /**
     * Runs on the handler thread. Each item is checked in turn, and an event is recorded and a
     * notification shown or hidden only when the item differs from its cached value.
     * Push-notification and launch checks follow at the end.
     */
    private void runChecks(boolean loggedIn) {
        CmtNotificationManager ntMgr = CmtNotificationManager.getInstance(context);
        Configuration configuration = AppConfiguration.getConfiguration(context);
        UserManager userManager = UserManager.get(context);
        // Checks run only when the user is logged in and drive detection is active; otherwise
        // every service notification is hidden.
        boolean active = loggedIn && userManager.isDriveDetectionActive();
        if (active) {
            // Bluetooth matters only for the tag-based detectors or when SVR is enabled.
            if (configuration.getActiveDriveDetector() == DriveDetectorType.TAG ||
                    configuration.getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG ||
                    configuration.isSvrEnabled()) {
                boolean bluetoothEnabled = TagUtils.isBtEnabled(context);
                if (bluetoothEnabled) {
                    ntMgr.hideIfShowing(ServiceNotificationType.BTLE_DISABLED);
                } else {
                    // While Bluetooth is off, the notification is shown and the scan bootstrapper
                    // is pinged on every check, not only when the state changes.
                    ntMgr.display(ServiceNotificationType.BTLE_DISABLED, -1);
                    final BtScanBootstraper bsb = BtScanBootstraper.get(context);
                    bsb.ping();
                }
                DeviceEvent evt = bluetoothEnabled ? DeviceEvent.BLUETOOTH_ON : DeviceEvent.BLUETOOTH_OFF;
                // Comparing with lastBtEvent records at most one event per on/off transition.
                if (evt != lastBtEvent) {
                    lastBtEvent = evt;
                    eventsManager.record(lastBtEvent);
                }
            }

            // When battery saver is on and the screen is off, the location-setting notifications
            // are held back, though their events are still recorded.
            boolean screenOn = powerStateHelper.isDeviceInteractive();
            boolean batterySaverOn = BatteryOptimizationUtils.isInPowerSave(context);

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                if (locationServicesAvailable) {
                    CLog.e("AnomalyChecker", "Cannot access LocationManager", null);
                    locationServicesAvailable = false;
                    eventsManager.record(DeviceEvent.LOCATION_SERVICES_MISSING);
                }
                // Returning here skips the remaining checks and runFgBgChecks until
                // LocationManager is available again.
                return;
            }
            else if (!locationServicesAvailable) {
                // LocationManager is reachable again after being missing, so the recovery is
                // recorded once.
                locationServicesAvailable = true;
                eventsManager.record(DeviceEvent.LOCATION_SERVICES_AVAILABLE);
            }

            boolean hasMinimalLocInfo = PermissionUtils.hasMinimalNetLocPermission(context);
            // Comparing the Boolean with a boolean unboxes it; the null test first keeps that
            // unboxing from failing.
            if (lastNetLocPermission == null || (lastNetLocPermission != hasMinimalLocInfo)) {
                DeviceEvent evt = DeviceEvent.NETLOC_PERMISSION_MISSING;
                if (!hasMinimalLocInfo) {
                    ntMgr.display(ServiceNotificationType.NETLOC_PERMISSION, -1);
                } else {
                    ntMgr.hideIfShowing(ServiceNotificationType.NETLOC_PERMISSION);
                    evt = DeviceEvent.NETLOC_PERMISSION_GRANTED;
                }
                eventsManager.record(evt);
                lastNetLocPermission = hasMinimalLocInfo;
            }

            boolean netLocEnabled = PermissionUtils.isNetLocEnabled(context);
            if (lastNetLocEnabled == null || !(netLocEnabled == lastNetLocEnabled)) {
                DeviceEvent evt = DeviceEvent.NETLOC_OFF;
                if (netLocEnabled) {
                    ntMgr.hideIfShowing(ServiceNotificationType.NETLOC);
                    evt = DeviceEvent.NETLOC_ON;
                } else {
                    // The settings notification appears only if the minimal permission is held,
                    // because turning the setting on is of no use without it. Since the value is
                    // cached, a notification held back by the power condition is not retried until
                    // the setting changes again.
                    if (hasMinimalLocInfo && (!batterySaverOn || screenOn))
                        ntMgr.display(ServiceNotificationType.NETLOC, -1);
                }
                eventsManager.record(evt);
                lastNetLocEnabled = netLocEnabled;
            }

            Device.LocationPermissionState gpsPermissionState = PermissionUtils.getGpsPermissionState(context);
            if (lastGpsPermissionState == null || lastGpsPermissionState != gpsPermissionState) {
                DeviceEvent evt = null;
                // The default case handles every state except WHEN_IN_USE and ALWAYS as fully
                // missing, and broadcasts that to in-process listeners.
                switch (gpsPermissionState) {
                    default:
                        ntMgr.display(ServiceNotificationType.GPS_PERMISSION, -1);
                        evt = DeviceEvent.GPS_PERMISSION_MISSING;
                        broadcaster.sendBroadcast(new Intent(
                            "com.talvario.action.ACTION_GPS_PERMISSIONS_MISSING"));
                        break;
                    case WHEN_IN_USE:
                        ntMgr.display(ServiceNotificationType.GPS_PERMISSION, -1);
                        evt = DeviceEvent.GPS_BACKGROUND_PERMISSION_MISSING;
                        broadcaster.sendBroadcast(new Intent(
                                "com.talvario.action.ACTION_BACKGROUND_GPS_PERMISSION_MISSING"));
                        break;
                    case ALWAYS:
                        ntMgr.hideIfShowing(ServiceNotificationType.GPS_PERMISSION);
                        evt = DeviceEvent.GPS_PERMISSION_GRANTED;
                        break;
                }
                eventsManager.record(evt);
                lastGpsPermissionState = gpsPermissionState;

                // Any change in location permission pings the Bluetooth scan bootstrapper,
                // whatever the new state.
                final BtScanBootstraper bsb = BtScanBootstraper.get(context);
                bsb.ping();
            }

            boolean locEnabled = PermissionUtils.isGpsEnabled(context);
            if (lastGpsEnabled == null || !(locEnabled == lastGpsEnabled)) {
                DeviceEvent evt = DeviceEvent.LOCATION_SERVICES_OFF;
                if (locEnabled) {
                    ntMgr.hideIfShowing(ServiceNotificationType.GPS);
                    evt = DeviceEvent.LOCATION_SERVICES_ON;
                } else if (PermissionUtils.hasFullGpsPermissions(context)) {
                    if (!batterySaverOn || screenOn)
                        ntMgr.display(ServiceNotificationType.GPS, -1);
                }
                eventsManager.record(evt);
                lastGpsEnabled = locEnabled;
            }

            // The activity-recognition check runs only on Android Q and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean hasActivityPermission = PermissionUtils.hasUserActivityPermissions(context);
                if (lastActivityPermission == null || lastActivityPermission != hasActivityPermission) {
                    DeviceEvent evt = null;
                    if (hasActivityPermission) {
                        ntMgr.hideIfShowing(ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING);
                        evt = DeviceEvent.ACTIVITY_RECOGNITION_PERMISSION_GRANTED;
                    } else {
                        ntMgr.display(ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING, -1);
                        evt = DeviceEvent.ACTIVITY_RECOGNITION_PERMISSION_MISSING;
                    }
                    eventsManager.record(evt);
                    lastActivityPermission = hasActivityPermission;
                }
            }

        } else {
            // make sure any notifications been cancelled.
            ntMgr.hide(ServiceNotificationType.BTLE_DISABLED);
            // Unlike hideIfShowing, hide is called for every type without checking, including
            // types this class never displays.
            ntMgr.hide(ServiceNotificationType.GOOGLE_PLAY_SERVICE);
            ntMgr.hide(ServiceNotificationType.GPS);
            ntMgr.hide(ServiceNotificationType.GPS_PERMISSION);
            ntMgr.hide(ServiceNotificationType.NETLOC);
            ntMgr.hide(ServiceNotificationType.NETLOC_PERMISSION);
            ntMgr.hide(ServiceNotificationType.SUSPENDED_POWER_SAVE);
            ntMgr.hide(ServiceNotificationType.SUSPENDED_LOW_BATTERY);
            ntMgr.hide(ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING);
        }

        // Runs whether or not the user is logged in or detection is active, but not after the
        // early return for a missing LocationManager.
        runFgBgChecks(context, loggedIn);
    }

    /**
     * Records push-notification permission changes through SharedPreferences, so changes are
     * detected across process restarts, and clears the launch-required flag once the app reaches
     * the foreground.
     */
    private void runFgBgChecks(Context context, boolean loggedIn) {
        AppImportance appImportance = BatteryOptimizationUtils.getAppImportance();
        SharedPreferences sp = Sp.get(context);
        // record push notification permission changes
        boolean hasNotificationPermission = PermissionUtils.hasNotificationPermission(context);
        // With no stored value the default is the opposite of the current value, so the first run
        // always records an event. For example, with permission granted the default is false,
        // PUSH_NOTIFICATION_ON is recorded, and true is stored.
        boolean storedHasNotificationPermission = sp.getBoolean(
                notificationPermissionKey, !hasNotificationPermission);
        if (storedHasNotificationPermission != hasNotificationPermission) {
            // changed "notification permission"
            DeviceEvent evt = hasNotificationPermission ? DeviceEvent.PUSH_NOTIFICATION_ON :
                    DeviceEvent.PUSH_NOTIFICATION_OFF;
            eventsManager.record(evt);
            sp.edit().putBoolean(notificationPermissionKey, hasNotificationPermission).apply();
        }
        // The flag is only read and cleared here; this method never sets it.
        boolean shouldAttemptLaunch = sp.getBoolean(launchRequiredKey, false);
        if (shouldAttemptLaunch) {
            if (appImportance == AppImportance.FOREGROUND) {
                // remove flag if the app has reached foreground
                CLog.i("AnomalyChecker", "App launch is no longer required");
                sp.edit().remove(launchRequiredKey).apply();
            } else {
                // The flag stays set while the app is not in the foreground, so this is logged on
                // every check until it is.
                CLog.i("AnomalyChecker", "Last attempt to launch service failed");
            }
        }
    }

}
