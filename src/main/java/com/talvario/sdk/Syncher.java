/*
 * Keeps the app server up to date with this device. runSync sends the profile, registered-vehicle,
 * tag and device-settings requests, and fetches remote config when a fetch is due. poke, sync and
 * sendDeviceSettings post numbered messages to one background HandlerThread that is started on
 * first use, and its SyncHandler runs the matching work one message at a time. Pokes are throttled
 * by a timestamp in shared preferences, which a fully successful runSync moves 30 to 90 minutes
 * ahead. scheduleSync enqueues WorkManager requests for SyncWorker, either one-time or every four
 * hours, and records the latest one in lastWorkRequest.
 */
package com.talvario.sdk;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.talvario.sdk.clog.CLogUploader;
import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.NotificationPermissionState;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.DeviceTuple;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.DeviceSettingsRequest;
import com.talvario.sdk.types.DeviceSettingsResponse;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.MathUtil;
import com.talvario.sdk.util.PermissionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sync profile, tags, device settings and configuration with app server
 */

public class Syncher implements WorkEnqueuer {

    /**
     * Shared-preferences key holding the earliest wall-clock time at which a poke may run runSync
     * again; it is written only after a fully successful runSync and read by the 1001 message
     * case.
     */
    private static String allowPokeTimestampKey = "syncher_allow_poke_ts";
    /**
     * Process-wide instance created by get(); the public constructor can still build separate
     * instances, each with its own handler thread.
     */
    private static Syncher instance;

    private final ConfigFetcher configFetcher;
    private final CoreEnv env;
    private final CLogUploader clogUploader;
    private final DriveDb driveDb;
    private final ServiceManager sessionRefresher;
    private final NonStartManager nonStartManager;
    private final ConfigTupleManager deviceInfo;
    /**
     * One hour as an int, so it can be passed to Random.nextInt for the poke delay.
     */
    private final static int ONE_HOUR_MILLIS = (int)TimeUnit.HOURS.toMillis(1);
    /**
     * Guards only the lazy creation of handler in ensureHandler; runSync synchronizes on the
     * Syncher object itself instead.
     */
    private final Object lock = new Object();

    /**
     * Most recent request enqueued by scheduleSync or scheduleRecurring, returned by
     * getLastWorkRequest; it stays null until one of them runs.
     */
    private EnqueuedWorkRequest lastWorkRequest = null;
    /**
     * Created once by ensureHandler and then reused, so every posted message runs on the same
     * single thread, one after another.
     */
    private SyncHandler handler;

    public Syncher(CoreEnv env, ConfigFetcher configFetcher, CLogUploader clogUploader, DriveDb driveDb, ServiceManager sessionRefresher,
                    NonStartManager nonStartManager, ConfigTupleManager deviceInfo) {
        this.env = env;
        this.configFetcher = configFetcher;
        this.clogUploader = clogUploader;
        this.driveDb = driveDb;
        this.sessionRefresher = sessionRefresher;
        this.nonStartManager = nonStartManager;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Synchronized lazy creation: the first caller's context builds the environment and
     * collaborators, and later calls return that instance whatever context they pass.
     */
    public static synchronized Syncher get(Context context) {
        if (instance == null) {
            DefaultCoreEnv env = new DefaultCoreEnv(context);
            instance = new Syncher(env, ConfigFetcher.getInstance(context), new CLogUploader(context), DriveDb.get(context),
                    ServiceManager.getInstance(env), NonStartManager.get(env), ConfigTupleManager.getInstance(env));
        }
        return instance;
    }

    /**
     * Update app server. Sends the profile, vehicle, tag and device settings requests
     * and fetches the remote config when a fetch is due.
     */
    public synchronized void runSync(SyncCallback callback) {
        // only do the backstop wakeup if we're logged in
        boolean isAuthenticated = env.getUserManager().isAuthenticated();
        if (isAuthenticated) {
            sessionRefresher.backstopServiceWakeup();
        }
        boolean success = true;

        // fetch the profile
        boolean needSecret = isAuthenticated;
        if (needSecret) {
            // Each task is called before the && is evaluated, so a failed earlier step never skips
            // a later request; success only records whether all of them passed. Every server step
            // in runSync requires authentication, so a signed-out run sends nothing and ends with
            // success still true.
            success = executeTask(new AppServerProfileTask(env)) && success;
        }

        // fetch registered vehicles for tags - only if a tag drive detector is active
        if (this.env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG ||
                this.env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG) {
            boolean doRegisteredVehicles = isAuthenticated;
            if (doRegisteredVehicles) {
                success = executeTask(new AppServerGetVehiclesTask(env.getContext())) && success;
            }

            // fetch registered tags
            boolean doRegisteredTags = isAuthenticated;
            if (doRegisteredTags) {
                success = executeTask(new AppServerGetTagsTask(env.getContext())) && success;
            }
        }

        boolean sendDevices = isAuthenticated;
        if (sendDevices) {
            // Device settings are sent for an authenticated user on every run, whatever the drive
            // detector type.
            success = sendDeviceSettingsUpload() && success;
        }

        // fetch remote config if a fetch is due now
        if(configFetcher.isFetchDue()){
            CLog.i("Syncher", "fetching config");
            configFetcher.fetchConfig();
        }

        if (success) {
            // Postpone pokes for a random half hour to hour and a half.
            long now = Clock.now();
            // The delay is 30 minutes plus a random value below one hour. If nextInt returns
            // 1,200,000, the delay is 1,800,000 + 1,200,000 = 3,000,000 ms, or 50 minutes; the
            // full range is 30 minutes to just under 90.
            long delay = ONE_HOUR_MILLIS / 2 + MathUtil.getRandom().nextInt(ONE_HOUR_MILLIS);
            long timestamp = now + delay;
            // apply() writes asynchronously; the 1001 handler case reads this value back from the
            // same preferences.
            env.getSp().edit().putLong(allowPokeTimestampKey, timestamp).apply();
        }
        // The callback flag is the inverse of success: true means at least one request failed with
        // a code outside the 4xx range.
        callback.finished(!success);
    }

    @Override
    public EnqueuedWorkRequest getLastWorkRequest() {
        return lastWorkRequest;
    }

    /**
     * Posts message 1001, which the handler runs only if the stored poke timestamp allows it. The
     * method returns at once and reports through the callback on the handler thread.
     */
    public void poke(SyncCallback callback) {
        ensureHandler();
        Message message = Message.obtain();
        message.what = 1001;
        message.obj = callback;
        handler.sendMessage(message);
    }

    /**
     * Returns early with finished(true) when no network is available or the device is roaming,
     * without starting the handler. Otherwise message 1002 uploads only the device settings.
     */
    public void sendDeviceSettings(SyncCallback callback) {
        boolean shouldSend = this.env.getConnectionManager().isAnyNetworkAvailable()
                && !this.env.getConnectionManager().isRoaming();
        if (!shouldSend) {
            callback.finished(true);
            return;
        }
        ensureHandler();
        Message message = Message.obtain();
        message.what = 1002;
        message.obj = callback;
        handler.sendMessage(message);
    }

    /**
     * Message 1000 always runs a full runSync on the handler thread, with no poke throttle.
     */
    public void sync(SyncCallback callback) {
        ensureHandler();
        Message message = Message.obtain();
        message.what = 1000;
        message.obj = callback;
        handler.sendMessage(message);
    }

    /**
     * Creation is serialized on lock so concurrent first calls start only one thread. getLooper
     * blocks until the new thread's looper is ready.
     */
    public void ensureHandler() {
        synchronized (lock) {
            if (handler == null) {
                HandlerThread handlerThread = new HandlerThread("Syncher");
                handlerThread.start();
                Looper looper = handlerThread.getLooper();
                handler = new SyncHandler(looper);
            }
        }
    }

    /**
     * A signed-out user gets finished(false) without any request. Otherwise only the
     * device-settings upload runs, and its failure is reported as true.
     */
    private void syncWithCallback(SyncCallback callback) {
        if (!this.env.getUserManager().isAuthenticated()) {
            callback.finished(false);
            return;
        }
        boolean isSuccess = sendDeviceSettingsUpload();
        callback.finished(!isSuccess);
    }

    private boolean executeTask(AppServerTask appServerTask) {
        // Any status other than SUCCESS falls through to the HTTP code, so the 4xx test decides
        // between a failure and an accepted rejection.
        NetworkResultStatus networkResultStatus = appServerTask.makeRequest();
        if (networkResultStatus == NetworkResultStatus.SUCCESS) {
            return true;
        }
        int code = appServerTask.getCode();
        // A code such as 404 returns true, while any code outside 400 to 499, such as 500, returns
        // false and makes the sync report failure.
        if (code >= 400 && code < 500) {
            // the request was rejected, but we will still treat the call as successful.
            CLog.w("Syncher", appServerTask.getTag() + " post rejected code=" + code);
            return true;
        }
        return false;
    }

    private boolean sendDeviceSettingsUpload() {
        // Events are read before the request is built, so the list that is sent is the same list
        // later passed to removeSent. A null list is logged as zero events and passed on as it is.
        List<DeviceEventTuple> events = this.env.getEventsManager().getRecent();
        int eventsCount = 0;
        if (events != null) {
            eventsCount = events.size();
        }
        CLog.i("Syncher", "Sending update_device_settings with " + eventsCount + " device events");
        AppServerTask<DeviceSettingsRequest, DeviceSettingsResponse> task = new AppServerSendDeviceSettingsTask(
                this.env, buildDeviceSettingsRequest(events));
        boolean response = this.executeTask(task);
        // Removal depends on task.isSuccess() rather than on the result of executeTask, which also
        // counts 4xx rejections as handled.
        if (task.isSuccess()) {
            this.env.getEventsManager().removeSent(events);
        } else {
            CLog.w("Syncher", "Failed: update_device_settings received code "
                    + task.getCode() + " for upload with " + eventsCount + " device events");
        }
        return response;
    }

    public DeviceSettingsRequest buildDeviceSettingsRequest(List<DeviceEventTuple> deviceEvents) {
        // Notification preferences default to true when never stored, and the push token defaults
        // to null.
        String pushToken = env.getSp().getString("push_token_local", null);
        boolean pushNewResults = env.getSp().getBoolean("pref_push_new_results", true);
        boolean pushFriendRequests = env.getSp().getBoolean("pref_push_friend_requests", true);
        boolean pushFriendMessages = env.getSp().getBoolean("pref_push_friend_messages", true);
        boolean pushNewBadges = env.getSp().getBoolean("pref_push_new_badge", true);
        NotificationPermissionState notificationPermissionState = PermissionUtils.getNotificationPermissionState(env.getContext());
        boolean hasGyroscope = env.getSp().getBoolean("pref_has_gyroscope",
                DeviceSettingsConstants.PREF_HAS_GYROSCOPE_DEFAULT);
        List<TripSummary> pendingSummaries = driveDb.getPendingDriveSummaries();
        int pendingDrives = 0;
        // Only summaries in WAITING_FOR_UPLOAD are counted. For example, three pending summaries
        // with one in another state give pendingDrives 2.
        for (TripSummary pendingDrive : pendingSummaries) {
            if (pendingDrive.tripState == TripState.WAITING_FOR_UPLOAD) {
                pendingDrives++;
            }
        }
        Device.LocationPermissionState gpsPermission = PermissionUtils.getGpsPermissionState(env.getContext());
        // The state from PermissionUtils is replaced by SYSTEM_DISABLED when the location service
        // is missing or location is off system-wide, so the system setting takes priority over the
        // app's grant.
        if (((LocationManager) env.getContext().getSystemService(Context.LOCATION_SERVICE)) == null) {
            gpsPermission = Device.LocationPermissionState.SYSTEM_DISABLED;
        } else if (!PermissionUtils.isLocationEnabled(env.getContext())) {
            gpsPermission = Device.LocationPermissionState.SYSTEM_DISABLED;
        }

        return new DeviceSettingsRequest(pushToken, pushNewResults, pushFriendRequests, pushFriendMessages, pushNewBadges,
                notificationPermissionState, env.getConfiguration().isUploadOnWifiOnly(), hasGyroscope,
                env.getContext().getPackageName(), pendingDrives, clogUploader.getPendingFileCount(),
                new DeviceTuple(), nonStartManager.getNonStartReasons(), gpsPermission,
                deviceInfo.buildTuple(), deviceEvents);
    }

    /**
     * Recurring requests go to scheduleRecurring; both paths overwrite lastWorkRequest.
     */
    public EnqueuedWorkRequest scheduleSync(boolean isRecurring) {
        if (isRecurring) {
            // scheduleRecurring() saves EnqueuedWorkRequest internally
            return scheduleRecurring();
        }
        CLog.i("Syncher", "schedule");
        WorkManager workManager = WorkManager.getInstance(env.getContext());
        // one-time work with exponential backoff that needs a network connection
        WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(SyncWorker.class);
        builder.addTag("Syncher");
        // Exponential backoff starting at 30 seconds roughly doubles the wait on each retry: 30,
        // 60, 120 seconds and so on, up to WorkManager's cap.
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Map<String, Object> inputMap = new HashMap<>();
        // IS_RECURRING is false in the input data of the one-time request and true in that of
        // scheduleRecurring.
        inputMap.put("IS_RECURRING", false);
        Data inputData = new Data.Builder().putAll(inputMap).build();
        builder.setInputData(inputData);
        Constraints constraints = constraintsBuilder.build();
        builder.setConstraints(constraints);
        OneTimeWorkRequest workRequest = (OneTimeWorkRequest) builder.build();
        Operation operation =
                workManager.enqueueUniqueWork("Syncher", ExistingWorkPolicy.KEEP, workRequest);
        lastWorkRequest = new EnqueuedWorkRequest(workRequest.getId(), operation);
        return lastWorkRequest;
    }

    private EnqueuedWorkRequest scheduleRecurring() {
        CLog.i("Syncher", "scheduleRecurring");
        WorkManager workManager = WorkManager.getInstance(env.getContext());
        // periodic work every 4 hours with linear backoff that needs a network connection
        WorkRequest.Builder builder = new PeriodicWorkRequest.Builder(SyncWorker.class, 4L, TimeUnit.HOURS);
        builder.addTag("Syncher-recurring");
        // Linear backoff adds 30 seconds per retry: 30, 60, 90 seconds.
        builder.setBackoffCriteria(BackoffPolicy.LINEAR, 30L, TimeUnit.SECONDS);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        builder.setConstraints(constraints);
        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("IS_RECURRING", true);
        Data inputData = new Data.Builder().putAll(inputMap).build();
        builder.setInputData(inputData);
        PeriodicWorkRequest workRequest = (PeriodicWorkRequest) builder.build();
        Operation operation =
                workManager.enqueueUniquePeriodicWork("Syncher-recurring", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
        lastWorkRequest = new EnqueuedWorkRequest(workRequest.getId(), operation);
        return lastWorkRequest;
    }

    /**
     * As an inner class it calls runSync and syncWithCallback on the enclosing Syncher from the
     * looper thread. Codes 1000, 1001 and 1002 come from sync, poke and sendDeviceSettings.
     */
    class SyncHandler extends Handler {

        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            Object object = message.obj;
            // Every posting method stores its SyncCallback in obj. A what value other than the
            // three cases does nothing, so its callback is never called.
            SyncCallback callback = (SyncCallback) object;
            switch (message.what) {
                case 1000:
                    runSync(callback);
                    break;
                case 1001:
                    // Don't let pokes run the sync too often.
                    long now = Clock.now();
                    // A missing key defaults to now, which fails now < timestamp and lets the
                    // first poke run.
                    long timestamp = env.getSp().getLong(allowPokeTimestampKey, now);
                    // The one-day bound makes a stored time more than a day ahead count as
                    // invalid, so the poke runs: 40 minutes ahead skips it, 2 days ahead does not.
                    // A skipped poke calls finished(false), the same value a successful sync
                    // reports.
                    if (now < timestamp && Math.abs(now - timestamp) <= TimeUnit.DAYS.toMillis(1)) {
                        CLog.i("Syncher", "Poke, skipped because done recently");
                        callback.finished(false);
                    } else {
                        runSync(callback);
                    }
                    break;
                case 1002:
                    syncWithCallback(callback);
            }
        }
    }
}
