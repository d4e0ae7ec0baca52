/*
 * Turns scanned tags into SVRs, ignoring repeat sightings of a MAC within a suppression period.
 * Starting an SVR pushes beacon JSON to the filter engine, shows an alert notification and, with
 * location permission, asks for high-accuracy location updates and sets a wake-up timeout alarm.
 * Both of these deliver broadcasts to SvrReceiver whose extras carry the MAC, start timestamp and
 * beacon type. endSvr takes such an intent and, once a usable last location is found or the
 * timeout fires, calls scheduleUpload. scheduleUpload cancels the pending request and alarm and
 * queues a WorkManager upload. The shared lastEndTimestamp makes sure each SVR ends only once.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.SvrBeaconType;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SvrTagHandler implements TagHandler {

    public static final String ACTION_LOCATION = "com.talvario.svr.action.ACTION_LOCATION";
    public static final String ACTION_TIMEOUT = "com.talvario.svr.action.ACTION_TIMEOUT";
    private static final String TAG = "SvrTagHandler";

    /**
     * Lazily created by getInstance and shared process-wide.
     */
    public static SvrTagHandler instance = null;
    /**
     * Start time of the last SVR per MAC; written only when an SVR starts, not on every sighting.
     */
    public final Map<String, Long> lastTagTimes = new HashMap<>();
    public final long suppressPeriodMs; // suppress multiple starts for same mac
    /**
     * Read from preferences with a default of 2 minutes; used both as the location request's
     * expiration and as the alarm delay.
     */
    public final long locationTimeoutMs;
    public final Context appContext;
    /**
     * Start timestamp of the most recently ended SVR; 0 until the first end.
     */
    public long lastEndTimestamp = 0; // prevent two endSvrs

    static final String KEY_MAC = "mac";
    static final String KEY_TIMESTAMP = "ts";
    static final String KEY_BEACON_TYPE = "beacon";
    static final String KEY_LOCATION = "location";


    public SvrTagHandler(Context context) {
        // The numeric and string defaults both equal 15 minutes.
        suppressPeriodMs = Sp.getPreferenceAsLong(Sp.get(context), 15*60*1000, "svr_suppress_period", "900000");
        locationTimeoutMs = Sp.getPreferenceAsLong(Sp.get(context), 2*60*1000, "svr_location_timeout", "120000");
        // The application context is kept so the singleton does not hold an activity or service.
        appContext = context.getApplicationContext();
    }


    /**
     * Synchronized so that concurrent first calls build only one instance; later calls ignore
     * their context.
     */
    public synchronized static SvrTagHandler getInstance(Context context) {
        if (instance == null) {
            instance = new SvrTagHandler(context);
        }
        return instance;
    }

    @Override
    public void handleTag(BtScanRecord tag) {
        long now = Clock.now();
        // Long.MAX_VALUE marks a MAC never seen, which always exceeds the suppression period.
        long delta = Long.MAX_VALUE;  // delta is infinite until we find this tag in lastTagTimes
        if (lastTagTimes.containsKey(tag.macAddress)) {
            delta = now - lastTagTimes.get(tag.macAddress);
        }

        // check beacon type
        SvrBeaconType beaconType = SvrBeaconType.ACTIVE;

        // Byte index 2 of the scan record picks the type; any other value keeps the ACTIVE
        // default, and the record must have at least three bytes.
        switch (tag.scanRecordBytes[2]) {
            case (byte) 0xc1:
                beaconType = SvrBeaconType.ACTIVE;
                break;
            case (byte) 0xc2:
                beaconType = SvrBeaconType.PARKED;
                break;
            case (byte) 0xc3:
                beaconType = SvrBeaconType.INACTIVE;
                break;
        }

        // With the default 900000 ms, a tag that started an SVR at t=0 is ignored at t=600000 and
        // starts a new one at t=1000000, since suppression runs from the last start.
        if (delta > suppressPeriodMs) {
            if (delta == Long.MAX_VALUE) {
                CLog.i(TAG, "New tag " + tag.macAddress);
            } else { // delta > suppressPeriodMs, i.e. beyond suppression grace period
                CLog.i(TAG, "Existing tag " + tag.macAddress + " but after period " + delta + " > " + suppressPeriodMs);
            }
            lastTagTimes.put(tag.macAddress, now);
            startSvr(now, tag.macAddress, beaconType);
        }
    }


    public void clearTags() {
        lastTagTimes.clear();
    }


    /**
     * Start an SVR, either with or without an associated location.
     */
    @SuppressLint("MissingPermission")
    private void startSvr(long timestamp, String mac, SvrBeaconType beaconType) {
        // The int form travels in intent extras and is converted back in endSvr.
        int beaconTypeInt = SvrBeaconType.getBeaconTypeAsInt(beaconType);
        FilterEngineManager.getFilterEngine(appContext).pushJSON("beacon", SvrBeaconType.getJson(mac, TimeUnit.MILLISECONDS.toSeconds(timestamp), beaconType));

        if (PermissionUtils.hasMinimalGpsPermission(appContext)) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(appContext);
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Updates stop by themselves after locationTimeoutMs, the same delay as the alarm
            // below.
            locationRequest.setExpirationDuration(locationTimeoutMs);
            locationRequest.setInterval(5 * 1000L);

            // The intent carries the SVR's mac, timestamp and beacon type, so endSvr can tell
            // which SVR a location belongs to.
            PendingIntent locationIntent = buildPendingIntent(ACTION_LOCATION, timestamp, mac, beaconTypeInt);

            client.requestLocationUpdates(locationRequest, locationIntent);

            // set an alarm to ensure that we wake the device when time out
            // one such alarm per SVR: cancelling first replaces only this SVR's alarm
            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            PendingIntent timeoutIntent = buildPendingIntent(ACTION_TIMEOUT, timestamp, mac, beaconTypeInt);
            am.cancel(timeoutIntent);
            // The elapsed-realtime clock with WAKEUP fires locationTimeoutMs from now even if the
            // device sleeps or the wall clock changes.
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + locationTimeoutMs, timeoutIntent);
        } else {
            CLog.w(TAG, "startNewSvr ts=" + timestamp + " mac=" + mac + " beaconType=" + beaconType + ": no location permission");
            // Without permission the SVR ends at once, with no location.
            scheduleUpload(timestamp, mac, null, beaconType);
        }
        // Shown in both branches.
        CmtNotificationManager.getInstance(appContext).display(ServiceNotificationType.SVR_ALERT, 0);
    }


    /**
     * End an SVR.
     * Check the intent to find out whether we ended the SVR due to a location or a timeout.
     */
    @SuppressLint("MissingPermission")
    public void endSvr(Intent intent) {
        final String mac = intent.getExtras().getString(KEY_MAC);
        final long timestamp = intent.getExtras().getLong(KEY_TIMESTAMP);
        final SvrBeaconType beaconType = SvrBeaconType.getBeaconType(intent.getExtras().getInt(KEY_BEACON_TYPE));
        String action = intent.getAction();
        // Any action other than ACTION_TIMEOUT counts as a location arrival.
        final boolean isTimeout = ACTION_TIMEOUT.equals(action);

        // Early exit before asking for a location; scheduleUpload checks again because the
        // callback below runs later.
        if ((timestamp == lastEndTimestamp)) {
            CLog.i(TAG, "endSvr: dropping duplicate: action=" + action + " ts=" + timestamp + " mac=" + mac + " beaconType=" + beaconType);
            return;
        }

        if (PermissionUtils.hasMinimalGpsPermission(appContext)) {
            FusedLocationProviderClient fusedLocationProvider = LocationServices.getFusedLocationProviderClient(appContext);
            Task<Location> t = fusedLocationProvider.getLastLocation();
            t.addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    if (task.isSuccessful()) {
                        Location l = task.getResult();
                        if (l != null) {
                            // Location broadcasts accept a fix only if its accuracy is under 50 m
                            // and its time is within 2 minutes of now, for example 30 m and 90 s
                            // old; an 80 m fix is skipped and the SVR waits for a later update or
                            // the timeout, which accepts any fix.
                            if (isTimeout || (l.getAccuracy() < 50 && Math.abs(l.getTime() - System.currentTimeMillis()) < 2 * 60 * 1000)) {
                                scheduleUpload(timestamp, mac, new com.talvario.sdk.tuple.Location(l, null), beaconType);
                            }
                        } else {
                            // With no fix, only the timeout ends the SVR, without a location.
                            if (isTimeout) {
                                scheduleUpload(timestamp, mac, null, beaconType);
                            }
                        }
                    } else {
                        if (isTimeout) {
                            scheduleUpload(timestamp, mac, null, beaconType);
                        }
                    }
                }
            });
        } else {
            // no location permission, so that's all we've got
            scheduleUpload(timestamp, mac, null, beaconType);
        }
    }

    /**
     * End an SVR and schedule its upload.
     *
     * @return object describing pending upload WorkManager job, or null for a duplicate
     */
    public EnqueuedWorkRequest scheduleUpload(long timestamp, String mac, com.talvario.sdk.tuple.Location location, SvrBeaconType beaconType) {

        if (timestamp == lastEndTimestamp) {
            CLog.i(TAG, "endSvr: dropping duplicate: ts=" + timestamp + " mac=" + mac + " beaconType=" + beaconType);
            return null;
        }
        // Recorded before the cancellations, so a location or timeout broadcast that arrives later
        // for the same SVR is dropped.
        lastEndTimestamp = timestamp;

        int beaconTypeInt = SvrBeaconType.getBeaconTypeAsInt(beaconType);

        // cancel the pending location request and timeout alarm
        if (PermissionUtils.hasMinimalGpsPermission(appContext)) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(appContext);
            // Rebuilt from the same action, mac and timestamp as in startSvr, so it names that
            // SVR's location request.
            PendingIntent locationIntent = buildPendingIntent(ACTION_LOCATION, timestamp, mac, beaconTypeInt);
            client.removeLocationUpdates(locationIntent);
        }
        // The alarm is cancelled even without location permission.
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent timeoutIntent = buildPendingIntent(ACTION_TIMEOUT, timestamp, mac, beaconTypeInt);
        am.cancel(timeoutIntent);

        // schedule the upload
        Map<String, Object> inputParams = new HashMap<>();
        inputParams.put(KEY_MAC, mac);
        inputParams.put(KEY_TIMESTAMP, timestamp);
        inputParams.put(KEY_BEACON_TYPE, beaconTypeInt);
        if (location != null) {
            // The location is stored as a Gson JSON string because WorkManager Data holds only
            // primitives, strings and their arrays.
            inputParams.put(KEY_LOCATION, GsonHelper.getGson().toJson(location, new TypeToken<com.talvario.sdk.tuple.Location>() {}.getType()));
        }
        Data inputData = new Data.Builder().putAll(inputParams).build();
        CLog.i(TAG, "scheduling ts=" + timestamp + " mac=" + mac + " loc=" + location + " beaconType=" + beaconType);
        // The job waits for a network connection and retries with exponential backoff starting at
        // 30 seconds.
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(SvrUploadWorker.class)
                .setInputData(inputData)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                        30, TimeUnit.SECONDS
                );

        String wn = uploadWorkName(mac, timestamp);
        WorkManager workManager = WorkManagerImpl.getInstance(appContext);
        OneTimeWorkRequest request = builder.build();
        Operation enqueue = workManager
                .enqueueUniqueWork(wn, ExistingWorkPolicy.REPLACE, request);
        // Gives the request id and the enqueue operation, so callers can track the job.
        return new EnqueuedWorkRequest(request.getId(), enqueue);
    }


    public static String uploadWorkName(String mac, long timestamp) {
        // For example, mac "m1" and timestamp 1000 give "SvrTagHandlersvr-m1-1000".
        return "SvrTagHandlersvr-" + mac + "-" + timestamp;
    }

    /**
     * Request code 0 is the same for every call. FLAG_CANCEL_CURRENT cancels a matching existing
     * PendingIntent before creating one, so the extras are always the ones passed here.
     */
    private PendingIntent buildPendingIntent(String action, long timestamp, String mac, int beaconType) {

        // mac and timestamp in the data keep each SVR's PendingIntents apart; extras do not count
        return PendingIntent.getBroadcast(appContext, 0,
                new Intent(appContext, SvrReceiver.class)
                    .setAction(action)
                    .setData(Uri.parse("svr:" + mac + "/" + timestamp))
                    .putExtra(KEY_MAC, mac)
                    .putExtra(KEY_TIMESTAMP, timestamp)
                    .putExtra(KEY_BEACON_TYPE, beaconType),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
