/*
 * Listens to the passive location provider and to activity-recognition transitions, and keeps both
 * requests in line with runtime permissions and app visibility. A background HandlerThread
 * serialises the work. The constructor queues four setup messages, receivers and a process
 * lifecycle observer turn outside events into more message codes, and handleMessage acts on them,
 * reading and writing the request flags and cached permission states on that thread. Location
 * callbacks arrive on the same looper and are rebroadcast through the LocalBroadcastManager.
 * Framework calls for lifecycle registration and for requesting or removing location updates are
 * posted to the main handler.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.lifecycle.Lifecycle;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.util.PermissionUtils;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Listens passively for location updates and user activity transitions and broadcasts
 * received locations locally.
 * Once instantiated, it reacts to these cases:
 *   - location update
 *   - location or user-activity permission change
 *   - app foreground/background change (permissions are polled while in the foreground)
 *   - power connected (restarts the location listener if no locations arrived since the last event)
 */
public class PassiveManager {

    public final PassiveHandler handler;
    public final LocalBroadcastManager broadcaster;
    public final Configuration configuration;
    public final Context context;

    /**
     * Singleton slot filled by getInstance; the constructor itself never sets it.
     */
    public static PassiveManager instance;

    /**
     * Main-looper handler that the worker thread uses to post framework calls: lifecycle observer
     * changes and location request or removal.
     */
    public final Handler mainHandler;

    /**
     * The same listener object is passed to requestLocationUpdates and removeUpdates, so removal
     * matches the earlier registration.
     */
    public final PassiveLocationListener locationListener = new PassiveLocationListener();
    /**
     * Minimum gap between two per-provider count log lines, measured in location timestamps: 5
     * minutes = 300000 ms.
     */
    public final long logIntervalMs = TimeUnit.MINUTES.toMillis(5);
    /**
     * Delay between permission polls while the app is in the foreground; static, so it applies to
     * every instance.
     */
    public static long permissionCheckIntervalMs = TimeUnit.SECONDS.toMillis(15);

    public PassiveManager(Context context, LocalBroadcastManager broadcaster, Configuration configuration) {
        this.context = context;
        this.broadcaster = broadcaster;
        this.configuration = configuration;
        mainHandler = new Handler(Looper.getMainLooper());
        HandlerThread handlerThread = new HandlerThread("PassiveManager");
        handlerThread.start();
        handler = new PassiveHandler(handlerThread.getLooper());
        // The handler thread takes these in FIFO order. Receivers are registered before the
        // lifecycle observer is added, so they can catch the foreground broadcast the observer may
        // send as soon as it is attached. The location and activity requests follow.
        handler.sendEmptyMessage(1008);
        handler.sendEmptyMessage(1006);
        handler.sendEmptyMessage(1000);
        handler.sendEmptyMessage(1001);
    }

    /**
     * Its callbacks run on the PassiveHandler looper given to requestLocationUpdates, which is
     * also the thread that runs message 1005, so both use the counters from one thread.
     */
    class PassiveLocationListener implements LocationListener {
        /**
         * -1 matches none of the LocationProvider status constants, so the first onStatusChanged
         * always stores and logs.
         */
        public int status = -1;
        /**
         * Null until the first enabled or disabled callback, which therefore always logs; after
         * that, only a flip of the value logs.
         */
        public Boolean providerEnabled = null;
        /**
         * Accepted samples per provider since the last count log line; cleared each time that line
         * is written.
         */
        public final Map<String, Integer> providerCounts = new HashMap<>();
        /**
         * Location time, not wall-clock time, of the last count log line; starting at 0 makes the
         * first accepted fix log at once, because fix times count milliseconds since the epoch.
         */
        public long lastLogTime = 0L;
        /**
         * Accepted samples since the last power-connected event; message 1005 reads it and resets
         * it to 0.
         */
        public int sampleCount = 0;

        public PassiveLocationListener() {}

        public int getSampleCount() {
            return sampleCount;
        }

        public void setSampleCount(int sampleCount) {
            this.sampleCount = sampleCount;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Dropped samples count toward neither sampleCount nor providerCounts, so a stream of
            // them still looks like no data to the power-connected check.
            if (location.getLatitude()==0.0 || location.getLongitude()==0.0)  {
                // ignore "questionable samples" (lat/lon=0)
                CLog.i("PassiveManager", "Dropping questionable location sample " + location);
                return;
            }

            String provider = location.getProvider();
            sampleCount++;
            // A provider missing from the map starts at 0, so its first sample stores provider->1.
            int count = 0;
            if (providerCounts.containsKey(provider)) {
                count = providerCounts.get(provider);
            }
            count++;
            providerCounts.put(provider, count);

            // The counts already include this sample. Example: with lastLogTime 1,000,000, a fix
            // at 1,200,000 (gap 200,000) is only counted, while one at 1,300,001 (gap 300,001 >
            // 300,000) logs and resets.
            if (location.getTime() - lastLogTime > logIntervalMs) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry e : providerCounts.entrySet()) {
                    sb.append("[").append(e.getKey()).append("->").append(e.getValue()).append("]");
                }
                CLog.i("PassiveManager", sb.toString());

                // Clearing right after logging makes each log line cover one interval only.
                lastLogTime = location.getTime();
                providerCounts.clear();
            }

            // Every accepted sample is rebroadcast, whether or not a log line was written;
            // receivers read it from the "location" extra.
            Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_RECEIVED");
            intent.putExtra("location", location);
            broadcaster.sendBroadcast(intent);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (providerEnabled == null || providerEnabled) {
                CLog.i("PassiveManager", "onProviderDisabled");
                providerEnabled = false;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (providerEnabled == null || !providerEnabled) {
                CLog.i("PassiveManager", "onProviderEnabled");
                providerEnabled = true;
            }
        }

        @Override
        public void onStatusChanged(String provider, int newStatus, Bundle extras) {
            if (newStatus != status) {
                status = newStatus;
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    CLog.w("PassiveManager", "OUT_OF_SERVICE");
                } else if (status == LocationProvider.AVAILABLE) {
                    CLog.i("PassiveManager", "AVAILABLE");
                } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    CLog.w("PassiveManager", "TEMPORARILY_UNAVAILABLE");
                }
            }
        }
    }

    /**
     * Runs on the PassiveManager HandlerThread and holds the receivers, the lifecycle observer,
     * the two request flags and the cached permission states; its message codes drive every change
     * to them.
     */
    class PassiveHandler extends Handler {
        public AppLifecycleObserver lifecycleObserver = null;
        public BroadcastReceiver actionReceiver = null;
        public BroadcastReceiver powerReceiver = null;
        /**
         * Set after activity transitions are requested and cleared when permission is lost, so the
         * next 1001 with permission requests again.
         */
        public boolean uatRequested = false;
        /**
         * Set once a passive location request is posted and cleared on removal or lost permission,
         * which lets a later 1000 request again.
         */
        public boolean locationRequested = false;
        /**
         * Null until the first check stores a state, so a non-null first result counts as a
         * change.
         */
        public Device.LocationPermissionState locationPermissionState = null;
        public Device.ActivityRecognitionPermissionState activityRecognitionPermissionState = null;

        public PassiveHandler(Looper looper) {
            super(looper);
        }

        /**
         * A second call while an observer is held does nothing, so repeated 1006 messages never
         * add a duplicate observer.
         */
        private void registerLifecycleObserver() {
            if (lifecycleObserver == null) {
                lifecycleObserver = new AppLifecycleObserver(broadcaster);
                ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver); // main (UI) thread
            }
        }

        private void unregisterLifecycleObserver() {
            if (lifecycleObserver != null) {
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver); // main (UI) thread
                lifecycleObserver = null;
            }
        }

        /**
         * Compares by identity with !=; on a difference it stores the new state and returns true,
         * so callers know whether to broadcast.
         */
        public boolean checkLocationPermissionChanged() {
            Device.LocationPermissionState newLocationPermissionState = PermissionUtils.getGpsPermissionState(context);
            if (newLocationPermissionState != locationPermissionState) {
                CLog.i("PassiveManager", "locationPermissionState " + locationPermissionState + "->" + newLocationPermissionState);
                locationPermissionState = newLocationPermissionState;
                return true;
            }
            return false;
        }

        /**
         * Same pattern as the location check, applied to the activity-recognition state.
         */
        public boolean checkActivityRecognitionPermissionChanged() {
            Device.ActivityRecognitionPermissionState newActivityRecognitionPermissionState = PermissionUtils.getActivityRecognitionPermissionState(context);
            if (newActivityRecognitionPermissionState != activityRecognitionPermissionState) {
                CLog.i("PassiveManager", "activityRecognitionPermissionState " + activityRecognitionPermissionState + "->" + newActivityRecognitionPermissionState);
                activityRecognitionPermissionState = newActivityRecognitionPermissionState;
                return true;
            }
            return false;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1001: // request user activity transitions if permitted
                    // The return value is not used; the call refreshes the cache, so a later poll
                    // compares against the state acted on here.
                    checkActivityRecognitionPermissionChanged();
                    if (PermissionUtils.hasUserActivityPermissions(getContext())) {
                        if (!uatRequested) {
                            // Blocks this thread for up to 10 seconds. The flag is set once the
                            // call returns, so later 1001 messages skip the request while
                            // permission holds.
                            requestUserActivityTransitions();
                            uatRequested = true;
                        }
                    } else {
                        if (uatRequested) {
                            CLog.w("PassiveManager", "UAT request became inactive due to permissions change");
                        }
                        uatRequested = false;
                    }
                    break;
                case 1002: // arg1 == 1 requests location updates, otherwise removes them
                    // Only arg1 == 1 starts updates; any other value, including the default 0 from
                    // sendEmptyMessage, removes them.
                    boolean forceStart = message.arg1 == 1;
                    if (forceStart) {
                        // Starting goes through 1000, which also applies the permission check and
                        // the locationRequested guard.
                        sendEmptyMessage(1000);
                    } else {
                        if (locationRequested) {
                            // Removal runs later on the main thread, but the flag is cleared here
                            // at once, so a 1000 queued behind this message requests again.
                            getHandler().post(() -> {
                                try {
                                    LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                                    locationManager.removeUpdates(locationListener);
                                } catch (Exception e) {
                                    CLog.e("PassiveManager", "Failed to remove location requests", e);
                                }
                            });
                            CLog.i("PassiveManager", "Location requests removed");
                        }
                        // Cleared even when nothing was requested, so repeating this branch has no
                        // further effect.
                        locationRequested = false;
                    }
                    break;
                case 1000: // request passive location updates if permitted
                    checkLocationPermissionChanged();
                    // Both the GPS and the network permission checks must pass; if either fails,
                    // the flag is cleared below.
                    if (PermissionUtils.hasMinimalGpsPermission(getContext()) && PermissionUtils.hasMinimalNetLocPermission(getContext())) {
                        if (!locationRequested) {
                            getHandler().post(new Runnable() {
                                @SuppressLint("MissingPermission")
                                @Override
                                public void run() {
                                try {
                                    LocationManager locMgr = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
                                    // The passive provider only hands on fixes that other requests
                                    // produce. It is asked for a 1000 ms minimum interval and 0 m
                                    // distance, and callbacks go to this handler's looper rather
                                    // than the main thread that makes the call.
                                    locMgr.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000L, 0.0F, locationListener, getMessageHandler().getLooper());
                                    CLog.i("PassiveManager", "Location requested");
                                } catch (Exception e) {
                                    CLog.e("PassiveManager", "Failed to request location", e);
                                }
                                }
                            });
                            // Set as soon as the request is posted, before it runs; an exception
                            // inside the runnable is only logged.
                            locationRequested = true;
                        }
                    } else {
                        if (locationRequested) {
                            CLog.w("PassiveManager", "Location request became inactive due to permissions change");
                        }
                        locationRequested = false;
                    }
                    break;
                case 1003: // check permissions for changes and poll again later
                    // Dropping pending 1003 and 1004 leaves at most one poll scheduled, so
                    // repeated foreground events don't stack polls.
                    removeMessages(1003);
                    removeMessages(1004);
                    if (checkLocationPermissionChanged()) {
                        CLog.i("PassiveManager", "broadcasting ACTION_LOCATION_PERMISSION_CHANGED");
                        Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                        // This broadcast comes back through actionReceiver as message 1000, which
                        // re-evaluates the location request.
                        broadcaster.sendBroadcast(intent);
                    }
                    if (checkActivityRecognitionPermissionChanged()) {
                        CLog.i("PassiveManager", "broadcasting ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                        // Comes back as message 1001 the same way, re-evaluating the transition
                        // request.
                        Intent intent = new Intent("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                        broadcaster.sendBroadcast(intent);
                    }
                    // Reschedules itself every permissionCheckIntervalMs (15 s) until a 1004
                    // removes it.
                    sendEmptyMessageDelayed(1003, permissionCheckIntervalMs);
                    break;
                case 1004: // stop polling permissions
                    // Also drops any duplicate stop; a 1003 that arrives later starts polling
                    // again.
                    removeMessages(1004);
                    removeMessages(1003);
                    break;
                case 1006:
                    // ProcessLifecycleOwner's lifecycle only accepts observer changes on the main
                    // thread, so the call is posted to the main handler instead of made here.
                    getHandler().post(() -> {
                        registerLifecycleObserver();
                    });
                    break;
                case 1007:
                    // Also posted to the main thread, where it runs after any registration posted
                    // earlier.
                    getHandler().post(() -> {
                        unregisterLifecycleObserver();
                    });
                    break;
                case 1008: // register the broadcast receivers
                    // The null checks make repeated 1008 messages idempotent. The receiver only
                    // forwards each action to its message code on the handler thread.
                    if (actionReceiver == null) {
                        actionReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                switch (intent.getAction()) {
                                    case "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED":
                                        getMessageHandler().sendEmptyMessage(1001);
                                        break;
                                    case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                                        getMessageHandler().sendEmptyMessage(1000);
                                        break;
                                    case "com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND":
                                        getMessageHandler().sendEmptyMessage(1003);
                                        break;
                                    case "com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND":
                                        getMessageHandler().sendEmptyMessage(1004);
                                }
                            }
                        };

                        IntentFilter filter = new IntentFilter();
                        filter.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                        filter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                        filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");
                        filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND");
                        // Registered with the LocalBroadcastManager, so it hears the in-process
                        // broadcasts sent by this class and its observer, not system broadcasts.
                        broadcaster.registerReceiver(actionReceiver, filter);
                    }

                    if (powerReceiver == null) {
                        powerReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                String action = intent.getAction();
                                if (action == null) {
                                    return;
                                }

                                switch (action) {
                                    case Intent.ACTION_POWER_CONNECTED:
                                        getMessageHandler().sendEmptyMessage(1005);
                                        break;
                                }
                            }
                        };

                        IntentFilter filter = new IntentFilter();
                        filter.addAction(Intent.ACTION_POWER_CONNECTED);
                        // ACTION_POWER_CONNECTED is a system broadcast, so this receiver is
                        // registered on the Context rather than on the local broadcaster.
                        getContext().registerReceiver(powerReceiver, filter);
                    }
                    break;
                case 1009: // unregister the broadcast receivers
                    if (actionReceiver != null) {
                        // Each receiver is removed from the same place it was registered: the
                        // local broadcaster or the Context.
                        broadcaster.unregisterReceiver(actionReceiver);
                        actionReceiver = null;
                    }
                    if (powerReceiver != null) {
                        getContext().unregisterReceiver(powerReceiver);
                        powerReceiver = null;
                    }
                    break;
                case 1005: // power connected
                    // Example: two power-connected events with no accepted sample between them
                    // leave sampleCount 0, so updates are removed now and requested again by 1000
                    // five seconds later. With any sample in between, nothing restarts.
                    if (locationListener.getSampleCount() == 0) {
                        CLog.w("PassiveManager", "No locations received since last power connected event. Restarting passive location listener.");
                        Message msg = Message.obtain();
                        msg.what = 1002;
                        msg.arg1 = 0;
                        // Queued ahead of the delayed 1000, so the flag is cleared first and the
                        // later 1000 passes its !locationRequested guard.
                        sendMessage(msg);

                        sendEmptyMessageDelayed(1000, 5000);
                    }
                    // Reset on every event, so the next check covers only the time until the
                    // following power-connected event.
                    locationListener.setSampleCount(0);
                    break;
            }
        }
    }

    /**
     * Called from message 1001 on the handler thread, which it blocks until Play Services answers
     * or 10 seconds pass. The completion listener is added without an executor, so it runs on the
     * main thread and can count the latch down while this thread waits.
     */
    private void requestUserActivityTransitions() {
        if (!PermissionUtils.hasUserActivityPermissions(context)) {
            return;
        }
        // request an activity-tracking via Google Play Services
        Intent intent = new Intent(context, BgTripReceiver.class);
        intent.setAction("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY_TRANSITION");
        // FLAG_CANCEL_CURRENT cancels a matching earlier PendingIntent for this receiver and
        // action before a new one is made.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final CountDownLatch latch = new CountDownLatch(1);
        ActivityRecognitionClient client = ActivityRecognition.getClient(context);
        ActivityTransitionRequest request = new ActivityTransitionRequest(buildActivityTransitions(), null, null);
        client.requestActivityTransitionUpdates(request, pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    CLog.i("PassiveManager", "createUserActivityTransitions OK");
                } else {
                    CLog.w("PassiveManager", "createUserActivityTransitions failed");
                }
                latch.countDown();
            }
        });
        CLog.i("PassiveManager", "createUserActivityTransitions: requested");
        try {
            // On timeout the method just returns after 10 seconds with no log; an interrupt is
            // logged and the method returns.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e("PassiveManager", "createUserActivityTransitions", e);
        }
    }

    /**
     * The two vehicle entries, with transition codes 0 and 1, are always present; the two bicycle
     * entries are added only when the configuration records bicycle trips, giving 2 or 4
     * transitions.
     */
    private java.util.List<com.google.android.gms.location.ActivityTransition> buildActivityTransitions() {
        java.util.List<com.google.android.gms.location.ActivityTransition> result = new java.util.ArrayList<>();

        // each transition is validated before it is created
        result.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(0).build());
        result.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(1).build());
        if (configuration.isRecordBicycleTrips()) {
            result.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_BICYCLE).setActivityTransition(0).build());
            result.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_BICYCLE).setActivityTransition(1).build());
        }

        return result;
    }

    private Context getContext() {
        return context;
    }

    private Handler getHandler() {
        return mainHandler;
    }

    private PassiveHandler getMessageHandler() {
        return handler;
    }

    /**
     * Checks once, on the handler thread, whether the location or activity-recognition permission
     * changed, and broadcasts each change as the foreground poll does. Unlike that poll it does
     * not repeat.
     */
    public void check() {
        // Runs on the handler thread, the same one that runs the message checks, so the cached
        // states change on one thread.
        getMessageHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getMessageHandler().checkLocationPermissionChanged()) {
                    CLog.i("PassiveManager", "broadcasting ACTION_LOCATION_PERMISSION_CHANGED");
                    broadcaster.sendBroadcast(new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED"));
                }
                if (getMessageHandler().checkActivityRecognitionPermissionChanged()) {
                    CLog.i("PassiveManager", "broadcasting ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                    broadcaster.sendBroadcast(new Intent("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED"));
                }
            }
        });
    }

    /**
     * Observes the whole process lifecycle. ON_START and ON_STOP become foreground and background
     * broadcasts, which actionReceiver turns into messages 1003 (start polling) and 1004 (stop
     * polling).
     */
    private static class AppLifecycleObserver implements LifecycleObserver {
        public final LocalBroadcastManager broadcaster;

        public AppLifecycleObserver(LocalBroadcastManager broadcaster) {
            this.broadcaster = broadcaster;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onEnterBackground() {
            Intent intent = new Intent("com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND");
            broadcaster.sendBroadcast(intent);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onEnterForeground() {
            Intent intent = new Intent("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Synchronized, so concurrent first calls build one instance. The application context is kept
     * instead of the caller's, and the configuration is read once, at creation.
     */
    public static synchronized PassiveManager getInstance(Context context) {
        if (instance == null) {
            context = context.getApplicationContext();
            instance = new PassiveManager(context, LocalBroadcastManager.getInstance(context), AppConfiguration.getConfiguration(context));
        }
        return instance;
    }
}
