/*
 * Lets a client start and stop trip recording by hand instead of relying on automatic detection,
 * and write client notes into the filter engine. startTrip and stopTrip validate the call and then
 * put a TripRequest on a static blocking queue. A single background thread, started in the
 * constructor, takes requests in order and passes each to process, so requests run one at a time
 * and never on the caller's thread. Each handler sends a local START_STOP_CHANGE broadcast, then
 * waits up to 30 seconds on a CountDownLatch that a one-shot RECORDING_STATE_CHANGE receiver
 * releases, and reports the outcome through the request's callback.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ExternalTripCallback;
import com.talvario.sdk.types.InvalidDriveIdException;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives can be started/stopped externally.
 */
public class ExternalTripManager {
    @SuppressWarnings("unused")
    private static final String TAG = "ExternalTripManager";
    /**
     * Holding the application context rather than the caller's keeps this long-lived singleton
     * from pinning an Activity.
     */
    public final Context context;
    public final Configuration configuration;
    /**
     * Read only when the request's detector type is EXTERNAL_WITH_TAG, to attach the tag status to
     * a start.
     */
    public TagStatusManager tagStatusManager;
    public final UserManager userManager;
    public final LocalBroadcastManager broadcastManager;
    /**
     * Set lazily by get; every construction starts another processor thread that takes from the
     * same static queue.
     */
    public static ExternalTripManager instance;

    public ExternalTripManager(Context context) {
        this.context = context.getApplicationContext();
        this.configuration = AppConfiguration.getConfiguration(this.context);
        this.userManager = UserManager.get(this.context);
        broadcastManager = LocalBroadcastManager.getInstance(this.context);
        this.tagStatusManager = TagStatusManager.get(this.context);
        // The processor thread runs until interrupted; it is what drains requestQueue, so without
        // it queued requests would never be answered.
        new Thread(new TripProcessor(), "ExternalTripProcessor").start();
    }

    /**
     * Synchronized so two threads calling get for the first time cannot both build an instance.
     */
    public static synchronized ExternalTripManager get(Context context) {
        if (instance == null) {
            instance = new ExternalTripManager(context);
        }
        return instance;
    }

    /**
     * Shared by the timeout paths: logs under the request's own tag and passes the same message to
     * the callback.
     */
    private void reportError(TripRequest request, String errorMsg) {
        CLog.e(request.tag, errorMsg, null);
        request.callback.onError(errorMsg);
    }

    /**
     * One queued client call. The detector type is copied from the configuration when the request
     * is created, so it reflects the detector active at enqueue time, not at processing time. The
     * tag is built from the callback id, e.g. id 7 gives "ExtTrip-7", and callback must be
     * non-null because its id is read here.
     */
    private class TripRequest {
        public final boolean isStart;
        public final String driveId;
        public final ExternalTripCallback callback;
        public final DriveDetectorType detectorType;
        public final String tag;

        public TripRequest(boolean isStart, String driveId, ExternalTripCallback callback) {
            this.isStart = isStart;
            this.driveId = driveId;
            this.callback = callback;
            detectorType = configuration.getActiveDriveDetector();
            tag = new StringBuilder("ExtTrip-").append(callback.id).toString();
        }
    }

    /**
     * Unbounded FIFO shared by all instances; add never blocks, so startTrip and stopTrip return
     * at once and a start followed by a stop runs in that order.
     */
    public static final LinkedBlockingQueue<TripRequest> requestQueue = new LinkedBlockingQueue<>();

    private class TripProcessor implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    // take blocks while the queue is empty. An interrupt breaks the loop and ends
                    // the thread; a RuntimeException from one request is logged and the loop moves
                    // on to the next.
                    TripRequest request = requestQueue.take();
                    process(request);
                } catch (InterruptedException e) {
                    CLog.w(TAG, "ExternalTripProcessor interrupted");
                    break;
                } catch (RuntimeException e) {
                    CLog.e(TAG, "ExternalTripProcessor request failed", e);
                }
            }
        }
    }

    private void process(TripRequest request) {
        CLog.i(request.tag, "process");
        // Both starts and stops are refused unless the detector is one of the two external types.
        if (request.detectorType != DriveDetectorType.EXTERNAL_ONLY 
                && request.detectorType != DriveDetectorType.EXTERNAL_WITH_TAG) {
            String errorMsg = "ExternalTripManager requires EXTERNAL type drive detector";
            CLog.e(request.tag, errorMsg, null);
            request.callback.onError(errorMsg);
            return;
        }
        if (request.isStart) {
            if (!userManager.isDriveDetectionActive()) {
                String errorMsg = "Drive detection is not active";
                CLog.e(request.tag, errorMsg, null);
                request.callback.onError(errorMsg);
            } else {
                // Chooses the start path: running and in a drive restarts the trip, so a new drive
                // ID takes effect; service not running wakes it first; running but idle starts
                // directly.
                boolean isServiceRunning = CmtService.isRunning();
                boolean isInDrive = CmtService.isInDrive();
                CLog.i(request.tag, "process, startTrip isServiceRunning=" + isServiceRunning + " isInDrive=" + isInDrive);
                if (isServiceRunning && isInDrive) {
                    stopTripThenStartTrip(request);
                } else if (!isServiceRunning) {
                    startServiceThenStartTrip(request);
                } else {
                    startTripInternal(request);
                }
            }
        } else {
            stopTripInternal(request);
        }
    }

    /**
     * Start a trip or restart a trip with a new drive ID.
     * @param driveId The drive ID, or null. A non-null drive ID requires custom drive IDs to be enabled
     *                in the AppConfig.
     * @param callback The callback
     * @throws InvalidDriveIdException if custom drive IDs are not enabled or driveId is invalid.
     */
    public synchronized void startTrip(String driveId, ExternalTripCallback callback) throws InvalidDriveIdException {
        // Only a non-null ID is checked. If both checks fail, the invalid-ID message is the one
        // thrown because it is assigned last; a null ID skips validation entirely.
        CLog.i(TAG, "startTrip starting RecordingDrive");
        if (driveId != null) {
            String errorMsg = null;
            if (!configuration.isCustomDriveIdEnabled()) {
                errorMsg = "Custom drive ID not enabled";
            }
            if (!RecordingDrive.isValidDriveId(driveId)) {
                errorMsg = "Passed invalid driveId " + driveId;
            }
            if (errorMsg != null) {
                CLog.w(TAG, errorMsg);
                throw new InvalidDriveIdException(errorMsg);
            }
        }
        // Validation errors reach the caller as an exception, while the start itself runs later on
        // the processor thread and reports only through the callback.
        requestQueue.add(new TripRequest(true, driveId, callback));
    }

    /**
     * Stop a trip started using {@link #startTrip(String, ExternalTripCallback)}
     * @param callback The callback
     */
    public synchronized void stopTrip(ExternalTripCallback callback) {
        CLog.i(TAG, "stopTrip");
        // A stop carries no drive ID, and it is queued behind any pending start.
        requestQueue.add(new TripRequest(false, null, callback));
    }

    /**
     * Allow a client to write lists of data to the drive notes.
     * @param json The json array containing the note.
     */
    public void writeTripNoteMany(String json) {
        // The category key keeps list notes apart from single-object notes in the filter engine.
        writeJson("external_note_many", json);
    }

    /**
     * Allow a client to write single objects to the drive notes.
     * @param json The json object containing the note.
     */
    public void writeTripNoteSingle(String json) {
        writeJson("external_note_single", json);
    }

    /**
     * Registers the receiver before sending the start broadcast, so a state change delivered
     * straight away is not missed. Any RECORDING_STATE_CHANGE counts as confirmation here; the
     * recording level is not inspected.
     */
    private void startTripInternal(final TripRequest request) {
        CLog.i(request.tag, "startTripInternal");
        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter filterStartTrip =
                new IntentFilter("com.talvario.action.RECORDING_STATE_CHANGE");
        BroadcastReceiver startTripReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering on the first delivery makes the receiver fire at most once; the
                // later unregister covers the timeout case.
                broadcastManager.unregisterReceiver(this);
                latch.countDown();
            }
        };
        broadcastManager.registerReceiver(startTripReceiver, filterStartTrip);
        StartStopTuple tuple = StartStopTuple.getExternalTripStart(request.driveId);
        Intent startIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
        startIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        // The tag status is attached only for EXTERNAL_WITH_TAG, as JSON from the shared Gson;
        // when none is available the start still goes ahead without it.
        if (request.detectorType == DriveDetectorType.EXTERNAL_WITH_TAG) {
            TagStatus tagStatus = tagStatusManager.getTagStatus();
            if (tagStatus != null) {
                String tagStatusJson = GsonHelper.getGson().toJson(tagStatus);
                startIntent.putExtra("com.talvario.extra.TAG_STATUS", tagStatusJson);
            }
            else {
                CLog.w("ExternalTripManager", "Starting EXTERNAL_WITH_TAG trip but TagStatus is not available");
            }
        }
        broadcastManager.sendBroadcast(startIntent);
        boolean started = false;
        try {
            // await returns false after 30 seconds with no broadcast; an interrupt also leaves
            // started false, so both cases are reported as an unconfirmed start.
            started = latch.await(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.tag, "startTripInternal", e);
        }
        broadcastManager.unregisterReceiver(startTripReceiver);
        if (!started) {
            reportError(request, "Trip start was not confirmed");
            return;
        }
        CLog.i(TAG, "startTripInternal: trip started");
        request.callback.onSuccess();
    }

    /**
     * Stopping with no drive in progress succeeds at once, so repeated stops are harmless.
     */
    private void stopTripInternal(final TripRequest request) {
        CLog.i(request.tag, "stopTripInternal");
        if (!CmtService.isInDrive()) {
            CLog.w(request.tag, "No trip is in process");
            request.callback.onSuccess();
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter filterStopTrip =
                new IntentFilter("com.talvario.action.RECORDING_STATE_CHANGE");
        BroadcastReceiver stopTripReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastManager.unregisterReceiver(this);
                RecordingLevel level = intent.getParcelableExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA");
                // LOW means recording stopped; any other level is only logged, and the latch is
                // released either way, so the callback gets onSuccess in both cases.
                if (level == RecordingLevel.LOW) {
                    CLog.i(request.tag, "stopTripInternal: trip stopped");
                } else {
                    String errorMsg = "unexpectedly received trip started";
                    CLog.e(request.tag, "stopTripInternal: " + errorMsg, null); 
                }
                latch.countDown();
            }
        };
        broadcastManager.registerReceiver(stopTripReceiver, filterStopTrip);
        // Stops are tagged MANUAL as their start/stop method.
        StartStopTuple tuple = StartStopTuple.getStop(DriveStartStopMethod.MANUAL);
        Intent stopIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
        stopIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        broadcastManager.sendBroadcast(stopIntent);
        boolean stopped = false;
        try {
            stopped = latch.await(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.tag, "stopTripInternal", e);
        }
        broadcastManager.unregisterReceiver(stopTripReceiver);
        if (!stopped) {
            reportError(request, "Trip stop was not confirmed");
            return;
        }
        request.callback.onSuccess();
    }

    /**
     * Uses the same stop handshake as stopTripInternal, but the result of await is ignored:
     * startTripInternal runs whether the stop was confirmed, timed out or interrupted, and only
     * the start's outcome reaches the callback.
     */
    private void stopTripThenStartTrip(final TripRequest request) {
        CLog.i(request.tag, "stopTripThenStartTrip");
        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter filterStopTrip =
                new IntentFilter("com.talvario.action.RECORDING_STATE_CHANGE");
        BroadcastReceiver stopTripReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastManager.unregisterReceiver(this);
                RecordingLevel level = intent.getParcelableExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA");
                if (level == RecordingLevel.LOW) {
                    CLog.i(request.tag, "stopTripThenStartTrip: trip stopped");
                } else {
                    String errorMsg = "unexpectedly received trip started";
                    CLog.e(request.tag, "stopTripThenStartTrip: " + errorMsg, null);
                }
                latch.countDown();
            }
        };
        broadcastManager.registerReceiver(stopTripReceiver, filterStopTrip);
        StartStopTuple tuple = StartStopTuple.getStop(DriveStartStopMethod.MANUAL);
        Intent startIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
        startIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        broadcastManager.sendBroadcast(startIntent);
        try {
            latch.await(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.tag, "stopTripThenStartTrip", e);
        }
        broadcastManager.unregisterReceiver(stopTripReceiver);
        startTripInternal(request);
    }

    @SuppressWarnings("unused")
    private void startServiceThenStartTrip(final TripRequest request) {
        CLog.i(request.tag, "startServiceThenStartTrip");
        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter filterStopTrip =
                new IntentFilter("com.talvario.action.ACTION_SERVICE_RUNNING");
        BroadcastReceiver stopTripReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CLog.i(TAG, "startServiceThenStartTrip: service started");
                broadcastManager.unregisterReceiver(this);
                latch.countDown();
            }
        };
        broadcastManager.registerReceiver(stopTripReceiver, filterStopTrip);
        // do the simplest embodiment of a trip start to wake up the service
        Intent tripStart = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
        tripStart.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 2);
        ServiceManager serviceManager = ServiceManager.getInstance(context);
        serviceManager.handleIntent(tripStart);
        try {
            latch.await(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.tag, "startServiceThenStartTrip", e);
        }
        broadcastManager.unregisterReceiver(stopTripReceiver);
        startTripInternal(request);
    }

    /**
     * The JSON is parsed with a plain Gson only to warn about an empty object such as "{}"; arrays
     * and other values are not checked, and malformed input makes Gson throw before anything is
     * pushed.
     */
    private void writeJson(String category, String json) {
        FilterEngineIF filterEngine = FilterEngineManager.getFilterEngine(context);
        Gson gson = new Gson();
        Object parsed = gson.fromJson(json, Object.class);
        if (parsed instanceof Map && ((Map<?, ?>) parsed).isEmpty()) {
            CLog.w(TAG, "writeJson: equals empty object");
        }
        String sb = "[k=" +
                category + " v=" +
                StringUtils.getShortenedString(json, 4) + "]";
        if (filterEngine != null) {
            filterEngine.pushJSONListEntry(category, json);
            // The length counts UTF-16 chars, not encoded bytes. A note over 1,000,000 chars, e.g.
            // 1,200,000, is logged as a warning; smaller ones are logged at verbose level.
            int bytes = json.length();
            if (bytes > 1000000) {
                CLog.w(TAG, "writeJson: " + sb + " Large note being written bytes=" + bytes);
            } else {
                CLog.v(TAG, "writeJson: " + sb);
            }
        } else {
            CLog.w(TAG, "writeJson: FE unavailable " + sb);
        }
    }
}
