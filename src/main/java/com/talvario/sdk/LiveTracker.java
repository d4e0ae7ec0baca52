/*
 * Sends live-tracking location reports for the driver or a tag. Trip start, trip end and push
 * messages post messages to two handler threads: the timing handler paces repeated sampling, and
 * the network handler runs blocking uploads built by buildLiveTracking. Trip-end uploads and the
 * last sample of a push are handed to WorkManager as unique work that waits for a network
 * connection and retries. initHandlers must run before any message is posted; the three
 * synchronized entry points call it first. A non-positive value from the user manager sends stop
 * messages that empty both queues and cancel the tagged work.
 */
package com.talvario.sdk;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;

import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkRequest;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.LiveTracking;
import com.talvario.sdk.internal.types.LiveTrackingLocation;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveStartStopMethod;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LiveTracker implements WorkEnqueuer {
    /**
     * Message codes shared by both handlers; the network handler treats this one as an immediate
     * upload.
     */
    public static final int WHAT_UPLOAD_SINGLE = 1001;
    private static final int WHAT_UPLOAD_STILL_PENDING = 1002;
    private static final int WHAT_START_AUTOMATIC_LOCATION_UPDATES = 1003;
    /**
     * A sampling message carries the interval in milliseconds in arg1 and the number of samples
     * still to take in arg2.
     */
    private static final int WHAT_SAMPLE_LOCATION = 1004;
    // sent when the user manager reports a non-positive value; clears all pending work
    private static final int WHAT_STOP_AUTOMATIC_LOCATION_UPDATES = 1000;

    public final CoreEnv env;
    public final DriveDb driveDb;
    private static final String TAG = "LiveTracker";

    /**
     * Singleton created lazily by get under the class lock.
     */
    public static LiveTracker instance;
    public final LocationUtils2 locationSource;
    public final CmtLocationManager locationManager;
    /**
     * Replaced on every enqueueUploadWork call with the id and operation of the newest request.
     */
    public EnqueuedWorkRequest lastWorkRequest;
    /**
     * Incremented under the instance lock once for each upload that got as far as building a
     * non-null payload.
     */
    public int requestCount;

    /**
     * Both handlers stay null until initHandlers creates them.
     */
    public TimingHandler timingHandler;
    public NetworkHandler networkHandler;

    /**
     * 10 seconds: the delay before the first post after a trip starts, and the fallback period for
     * automatic updates.
     */
    private static final long DEFAULT_LOCATION_POST_DELAY = 10*1000L;

    /**
     * Shared key for the driver; a null mac address also maps to it.
     */
    private static final String DRIVER_MAC = "driver";

    public LiveTracker(CoreEnv env, DriveDb driveDb, LocationUtils2 locationSource, CmtLocationManager locationManager) {
        this.env = env;
        this.driveDb = driveDb;
        this.locationSource = locationSource;
        this.locationManager = locationManager;
    }

    /**
     * Only the env passed on the first call is used; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized LiveTracker get(CoreEnv env) {
        if (instance == null) {
            instance = new LiveTracker(env, DriveDb.get(env.getContext()), LocationUtils2.getInstance(env.getContext()), CmtLocationManager.get(env));
        }
        return instance;
    }

    public void enqueueUploadWork(String tagMacAddress) {
        WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(LiveTrackingUploadWorker.class);
        // only run when a network connection is available
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        builder.setConstraints(constraints);
        // retry with a linear backoff of one minute
        WorkRequest.Builder backoffBuilder = (OneTimeWorkRequest.Builder) builder.setBackoffCriteria(BackoffPolicy.LINEAR, 60L, TimeUnit.SECONDS);
        // The tag lets the network handler's stop message cancel this work with
        // cancelAllWorkByTag.
        backoffBuilder.addTag(TAG);
        Map<String, Object> values = new HashMap<>();
        values.put(LiveTrackingUploadWorker.LIVE_TRACKER_WORK_TAG_MAC_ADDRESS_KEY, tagMacAddress);
        Data inputData = new Data.Builder().putAll(values).build();
        backoffBuilder.setInputData(inputData);
        OneTimeWorkRequest request = (OneTimeWorkRequest) backoffBuilder.build();

        // Unique name TAG with REPLACE means a newer upload replaces one that is still pending, so
        // at most one such upload waits at a time.
        Operation operation = WorkManager.getInstance(env.getContext())
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
        lastWorkRequest = new EnqueuedWorkRequest(request.getId(), operation);
    }

    @Override
    public EnqueuedWorkRequest getLastWorkRequest() {
        return lastWorkRequest;
    }

    // Use this method to normalize a tag mac address so that it works correctly as a key
    public static String normalizeMacAddress(@Nullable String tagMacAddress) {
        // Comparison is case-insensitive, so "Driver" and "DRIVER" also map to the driver key; any
        // other value is returned lowercased, e.g. "AA:BB" becomes "aa:bb".
        if( tagMacAddress == null || DRIVER_MAC.equals(tagMacAddress.toLowerCase(Locale.US))) {
            return DRIVER_MAC;
        }

        // lowercase for easier comparison
        return tagMacAddress.toLowerCase(Locale.US);
    }

    public synchronized void onTripStart(StartStopTuple start, @Nullable TagStatus tagStatus) {
        final String tagMacAddress = normalizeMacAddress(tagStatus == null ? null : tagStatus.tagMacAddress);

        // A trip started by a tag must carry a tag address; without one it is logged and nothing
        // is scheduled.
        if( start.method == DriveStartStopMethod.TAG && tagMacAddress.equals(DRIVER_MAC)) {
            CLog.e(TAG, "onTripStart: start method is TAG but tagMacAddress is null", null);
            return;
        }
        initHandlers();
        if (env.getInternalConfiguration().areAutomaticLocationUpdatesEnabled()) {
            long ms = env.getInternalConfiguration().getAutomaticLocationPostDelayPeriod();
            // The period travels in the int arg1, so values that do not fit, and non-positive
            // ones, fall back to 10000; e.g. a configured 0 or 3000000000 both become 10000.
            if (ms <= 0 || ms >= Integer.MAX_VALUE) {
                ms = DEFAULT_LOCATION_POST_DELAY;
            }
            CLog.i(TAG, "onTripStart: Starting automatic location updates");
            // Clears every queued timing message, including sampling chains, so only the new
            // automatic loop runs.
            timingHandler.removeCallbacksAndMessages(null);
            Message msg = Message.obtain();
            msg.what = WHAT_START_AUTOMATIC_LOCATION_UPDATES;
            msg.obj = tagMacAddress;
            msg.arg1 = (int) ms;
            // The first post always waits the default 10 seconds; the configured period only
            // spaces the later ones.
            timingHandler.sendMessageDelayed(msg, DEFAULT_LOCATION_POST_DELAY);
        } else if ((start.method == DriveStartStopMethod.AUTOMATIC && env.getInternalConfiguration().isPhoneOnlyLiveTrackingEnabled()) ||
                start.method == DriveStartStopMethod.TAG && env.getInternalConfiguration().isTagLiveTrackingEnabled()) {
            CLog.i(TAG, "onTripStart: posting start location");
            Message msg = Message.obtain();
            msg.what = WHAT_UPLOAD_SINGLE;
            msg.obj = tagMacAddress;
            networkHandler.sendMessageDelayed(msg, DEFAULT_LOCATION_POST_DELAY);
        }
    }

    public synchronized void onTripEnd(StartStopTuple start, @Nullable TagStatus tagStatus) {
        final String tagMacAddress = normalizeMacAddress(tagStatus == null ? null : tagStatus.tagMacAddress);

        if( start.method == DriveStartStopMethod.TAG && tagMacAddress.equals(DRIVER_MAC)) {
            CLog.e(TAG, "onTripEnd: start method is TAG but tagMacAddress is null", null);
            return;
        }
        initHandlers();
        // Stops the automatic loop and any start post not yet sent before the final upload is
        // enqueued; queued sampling messages are left in place.
        timingHandler.removeMessages(WHAT_START_AUTOMATIC_LOCATION_UPDATES);
        networkHandler.removeMessages(WHAT_UPLOAD_SINGLE);
        if (env.getInternalConfiguration().isTagLiveTrackingEnabled()
                || env.getInternalConfiguration().isPhoneOnlyLiveTrackingEnabled()
                || env.getInternalConfiguration().areAutomaticLocationUpdatesEnabled()) {
            CLog.i(TAG, "onTripEnd: posting end location");
            // The end location goes through WorkManager so it is retried until delivered or
            // rejected.
            enqueueUploadWork(tagMacAddress);
        }
    }

    // can return null
    @Nullable
    public LiveTracking buildLiveTracking(String tagMacAddress) {
        // The location is taken from the last GPS fix, else from the user location. For a tag
        // address, the newest pending drive for that address is read; for the driver key, the
        // newest of all rows is read. With no row, the payload has a null drive id and the current
        // location, the tag variant using -1 as the connection count, or null if no location
        // exists. Any exception is logged and null is returned; the cursor is closed in every
        // case.
        LiveTracking ret = null;
        Cursor cursor = null;
        try {
            Location location = locationManager.getLastGpsLocation();
            if (location == null) {
                location = locationSource.getUserLocation();
            }
            final boolean isDriverMac = DRIVER_MAC.equals(normalizeMacAddress(tagMacAddress));
            // The selection uses the raw argument, while only the driver check uses the normalized
            // form.
            cursor = driveDb.getDb().query("pending_drives",
                    new String[]{"drive_id", "end_lat", "end_lon", "last_update_ts", "tag_trip_number", "tag_connection_count"},
                    isDriverMac ? null : "tag_mac_address=?",
                    isDriverMac ? null : new String[]{tagMacAddress},
                    null,
                    null,
                    "start_ts desc",
                    "1"); // limit
            if (cursor.getCount() == 0) {
                CLog.w(TAG, "no trip found: tagMacAddress=" + tagMacAddress);
                if (location == null) {
                    CLog.w(TAG, "No location available to respond to LiveTracking request for " + tagMacAddress );
                } else {
                    LiveTrackingLocation liveTrackingLocation = new LiveTrackingLocation(location);
                    if( isDriverMac ) {
                        ret = new LiveTracking(null, liveTrackingLocation, false);
                    } else {
                        ret = new LiveTracking(null, liveTrackingLocation, tagMacAddress, -1, false);
                    }
                }
                return ret;
            }
            // The count is known to be positive here, so this moves onto the single row.
            cursor.moveToNext();
            String id = cursor.getString(0);
            float lat = (float) cursor.getDouble(1);
            float lon = (float) cursor.getDouble(2);
            long last_update_ts = cursor.getLong(3);
            int tagTripNumber = cursor.getInt(4);
            int tagConnectionCount = cursor.getInt(5);
            boolean inTrip = CmtService.isInDrive();
            LiveTrackingLocation curLocation;
            // if the user is in a trip, send the actual last location reported by GPS
            if (inTrip || (lat == 0 && lon == 0)) {
                if (location == null) {
                    // no current location, so fall back to the stored end location and timestamp
                    curLocation = new LiveTrackingLocation(lat, lon, last_update_ts);
                } else {
                    // use the up to date driver location
                    curLocation = new LiveTrackingLocation(location);
                }
            } else {
                // use the last trip end location and timestamp
                curLocation = new LiveTrackingLocation(lat, lon, last_update_ts);
            }
            if( isDriverMac ) {
                ret = new LiveTracking(id, curLocation, inTrip);
            } else {
                ret = new LiveTracking(id, curLocation, tagMacAddress, tagConnectionCount, inTrip);
            }
        } catch (Exception e) {
            CLog.e(TAG, "getLocationRequest", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    public synchronized void onPushMessage(int frequency, int duration, @Nullable String tagMacAddress) {
        boolean inTrip = CmtService.isInDrive();
        tagMacAddress = normalizeMacAddress(tagMacAddress);
        // Integer division: frequency 5 and duration 60 give 12 samples, while duration 7 gives 1;
        // frequency 0 or less gives 1 without dividing.
        int msgRemaining = ((frequency > 0) ? (duration / frequency) : 1);
        CLog.i(TAG, "onPushMessage inDrive=" + inTrip + " mac=" + tagMacAddress + " frequency=" + frequency + " msgRemaining=" + msgRemaining);
        initHandlers();
        if (msgRemaining < 1) {
            msgRemaining = 1;
        }
        // Outside a trip only one sample is ever taken.
        if (!inTrip) {
            msgRemaining = 1;
        }
        Message msg = Message.obtain();
        msg.what = WHAT_SAMPLE_LOCATION;
        msg.obj = tagMacAddress;
        // Seconds become milliseconds in an int, so frequency must stay below about 2.1 million.
        msg.arg1 = frequency*1000;
        msg.arg2 = msgRemaining;
        if (msgRemaining > 1) {
            // With 12 samples, the first fires after one interval; each of the first 11 posts a
            // direct upload and re-queues with one fewer, and the 12th is enqueued as work.
            timingHandler.sendMessageDelayed(msg, frequency * 1000L);
        } else {
            // a single sample is uploaded right away through the work manager
            timingHandler.sendMessage(msg);
        }
    }

    /**
     * Each handler is created once on its own HandlerThread, and each registers its own
     * user-manager observer that posts the stop message to that handler when the value is zero or
     * below.
     */
    public void initHandlers() {
        if (timingHandler == null) {
            final HandlerThread handlerThread = new HandlerThread(TAG+"-timing");
            handlerThread.start();
            timingHandler = new TimingHandler(handlerThread.getLooper());
            env.getUserManager().subscribe(new OnNextObserver<Long>() {
                @Override
                public void onNext(Long millis) {
                    if (millis <= 0) {
                        timingHandler.sendEmptyMessage(WHAT_STOP_AUTOMATIC_LOCATION_UPDATES);
                    }
                }
            });
        }
        if (networkHandler == null) {
            final HandlerThread handlerThread = new HandlerThread(TAG+"-network");
            handlerThread.start();
            networkHandler = new NetworkHandler(handlerThread.getLooper());
            env.getUserManager().subscribe(new OnNextObserver<Long>() {
                @Override
                public void onNext(Long millis) {
                    if (millis <= 0) {
                        networkHandler.sendEmptyMessage(WHAT_STOP_AUTOMATIC_LOCATION_UPDATES);
                    }
                }
            });
        }
    }

    /**
     * Runs on the timing thread and only schedules; uploads are passed on to the network handler
     * so a slow request cannot delay the timing.
     */
    class TimingHandler extends Handler {
        public TimingHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_STOP_AUTOMATIC_LOCATION_UPDATES:
                    // drop everything still queued
                    removeCallbacksAndMessages(null);
                    break;
                case WHAT_START_AUTOMATIC_LOCATION_UPDATES: {
                    // Drops any other queued start message so only the one re-posted below keeps
                    // the loop going.
                    removeMessages(WHAT_START_AUTOMATIC_LOCATION_UPDATES);
                    Message newMsg = Message.obtain();
                    newMsg.what = WHAT_UPLOAD_SINGLE;
                    newMsg.obj = msg.obj;
                    networkHandler.sendMessage(newMsg);
                    Message msg2 = Message.obtain();
                    msg2.what = WHAT_START_AUTOMATIC_LOCATION_UPDATES;
                    msg2.obj = msg.obj;
                    msg2.arg1 = msg.arg1;
                    // The loop repeats every arg1 milliseconds until onTripEnd, onTripStart or a
                    // stop message removes it.
                    timingHandler.sendMessageDelayed(msg2, msg.arg1);
                    break;
                }
                case WHAT_SAMPLE_LOCATION:
                    // If a second push queued another chain, handling one drops the other, so only
                    // one chain continues.
                    removeMessages(WHAT_SAMPLE_LOCATION);
                    if (msg.arg2 > 1) {
                        Message msg2 = Message.obtain();
                        msg2.what = WHAT_UPLOAD_STILL_PENDING;
                        msg2.obj = msg.obj;
                        networkHandler.sendMessage(msg2);

                        msg2 = Message.obtain();
                        msg2.what = WHAT_SAMPLE_LOCATION;
                        msg2.obj = msg.obj;
                        msg2.arg1 = msg.arg1;
                        msg2.arg2 = msg.arg2 - 1;
                        timingHandler.sendMessageDelayed(msg2, msg.arg1);
                    } else {
                        // The last sample goes through WorkManager, so it waits for a network
                        // connection and is retried on failure.
                        LiveTracker.this.enqueueUploadWork((String) msg.obj);
                    }
                    break;
            }
        }
    }
    /**
     * Runs blocking uploads on the network thread; the retry result of uploadLiveTracking is
     * ignored here, so direct posts are attempted only once.
     */
    class NetworkHandler extends Handler {
        public NetworkHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_STOP_AUTOMATIC_LOCATION_UPDATES:
                    // drop everything still queued and the scheduled upload work
                    removeCallbacksAndMessages(null);
                    // Also cancels trip-end and final-sample uploads already handed to
                    // WorkManager.
                    WorkManager.getInstance(LiveTracker.this.env.getContext()).cancelAllWorkByTag(TAG);
                    break;
                case WHAT_UPLOAD_SINGLE:
                    // Coalesces duplicate requests that queued while an earlier upload was
                    // running.
                    removeMessages(WHAT_UPLOAD_SINGLE);
                    uploadLiveTracking((String) msg.obj);
                    break;
                case WHAT_UPLOAD_STILL_PENDING:
                    removeMessages(WHAT_UPLOAD_STILL_PENDING);
                    uploadLiveTracking((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Returns whether the caller should retry: false with no payload, on success, or on a 4xx
     * response; true for any other failure, such as a 5xx code.
     */
    public boolean uploadLiveTracking(String tagMacAddress) {
        LiveTracking liveTracking = buildLiveTracking(tagMacAddress);
        if (liveTracking == null) {
            return false;
        }
        // Locked because both the network thread and WorkManager worker threads call this method.
        synchronized (this) {
            requestCount++;
        }
        AppServerTask<LiveTracking, Void> task = new AppServerLiveTrackingTask(env, liveTracking);
        NetworkResultStatus status = task.makeRequest();
        if (status == NetworkResultStatus.SUCCESS) {
            return false; // don't reschedule
        } else {
            int code = task.getCode();
            if (code >= 400 && code < 500) {
                CLog.w(TAG, "post rejected");
                return false;
            }
        }
        return true;
    }
}
