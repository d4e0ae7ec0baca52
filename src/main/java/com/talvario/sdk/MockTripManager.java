package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.Sp;

/**
 * Developer entry points that fake trip starts and stops by broadcasting the same start/stop
 * tuples a detector would. Except for startService and stopService, every public method throws CmtRuntimeException
 * unless the developer preference is on and the service is running.
 */
public class MockTripManager {
    private static final String TAG = "MockTripManager";

    public final Configuration configuration;
    public final Context context;
    public final UserManager userManager;

    public static MockTripManager instance = null;
    public MockTripManager(Context context) {
        configuration = AppConfiguration.getConfiguration(context);
        // The application context is stored so the shared instance does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
        userManager = UserManager.get(this.context);
    }
    /**
     * Only the first caller's context is used; later arguments are ignored. The constructor is
     * public, so instances made outside get() are separate.
     */
    public synchronized static MockTripManager get(Context context) {
        if (instance == null) instance = new MockTripManager(context);
        return instance;
    }

    /**
     * Pretend to start a trip using the specified method. The trip proceeds as if
     * it had been detected by the given method. This can be used to force the app to
     * record a trip for testing purposes. The CMT service must be running and mock
     * trips must be allowed in the developer settings.
     */
    public synchronized void startMockDrive(DriveStartStopMethod method) {
        // This check runs first, so a disabled preference or stopped service throws before the
        // method is validated.
        ensureMockTripsAllowed();
        CLog.i(TAG, "startMockDrive " + method);
        // An unsupported method throws. Every later unmet condition only shows a toast and returns
        // without broadcasting.
        if (method != DriveStartStopMethod.MANUAL &&
                method != DriveStartStopMethod.AUTOMATIC &&
                method != DriveStartStopMethod.TAG) {
            throw new CmtRuntimeException("Mock drive must be MANUAL, AUTOMATIC, "+
                    "or TAG.");
        }
        DriveDetectorType driveDetector = configuration.getActiveDriveDetector();
        // Compatibility rules: EXTERNAL detectors accept only MANUAL, AUTOMATIC requires
        // PHONE_ONLY, and TAG requires TAG. MANUAL passes with any detector.
        if ((driveDetector == DriveDetectorType.EXTERNAL_ONLY ||
                driveDetector == DriveDetectorType.EXTERNAL_WITH_TAG) &&
                method != DriveStartStopMethod.MANUAL) {
            DebugUtils.toast(context, TAG, "EXTERNAL type trip detector can only record "+
                    "manual trips", false);
            return;
        }
        if (driveDetector != DriveDetectorType.PHONE_ONLY &&
                method == DriveStartStopMethod.AUTOMATIC) {
            DebugUtils.toast(context, TAG, "Phone-only trip detector not enabled", false);
            return;
        }
        if (driveDetector != DriveDetectorType.TAG &&
                method == DriveStartStopMethod.TAG) {
            DebugUtils.toast(context, TAG, "Tag trip detector not enabled", false);
            return;
        }
        boolean detectionActive = userManager.isDriveDetectionActive();
        if (!detectionActive) {
            DebugUtils.toast(context, TAG, "Drive detection is not active", false);
            return;
        }
        // A second start while a trip is in progress is refused.
        if (CmtService.isInDrive()) {
            DebugUtils.toast(context, TAG, "Trip already in process", false);
            return;
        }
        // A TAG start goes through the recording-level path, which broadcasts a TAG start tuple.
        // AUTOMATIC uses an automatic start with reason TEST.
        if (method == DriveStartStopMethod.TAG) {
            broadcastRecordingLevel(RecordingLevel.HIGH);
        } else {
            StartStopTuple tuple = method == DriveStartStopMethod.AUTOMATIC
                    ? StartStopTuple.getAutomaticStart(PhoneOnlyStartReason.TEST)
                    : StartStopTuple.getStart(method);
            broadcastTuple(tuple);
        }
    }

    /**
     * @deprecated Starts a canned trip manually; use startMockDrive() instead.
     */
    @Deprecated
    public synchronized void startDriveManually(String tripId) {
        // Routes through startCannedDrive with MANUAL, so the method check always passes; the
        // detector, detection-active and in-drive checks still apply.
        ensureMockTripsAllowed();
        CLog.i(TAG, "startDriveManually "+tripId);
        startCannedDrive(DriveStartStopMethod.MANUAL, tripId);
    }

    /**
     * Start the CMT service manually by handing it a trip start detected intent.
     */
    public synchronized void startService() {
        if (CmtService.isRunning()) {
            DebugUtils.toast(context, TAG, "Service is already running", false);
            return;
        }
        CLog.i(TAG, "startService");
        Intent intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
        intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 2);
        ServiceManager.getInstance(context).handleIntent(intent);
    }

    /**
     * Stop the CMT service manually. The service stops at once, without its background-limit
     * check (stop delay code 1).
     */
    public synchronized void stopService() {
        if (!CmtService.isRunning()) {
            DebugUtils.toast(context, TAG, "Service is not running", false);
            return;
        }
        CLog.i(TAG, "stopService");
        Intent intent = new Intent("com.talvario.action.ACTION_STOP_SERVICE");
        intent.putExtra("com.talvario.extra.EXTRA_STOP_SERVICE_DELAY", 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * See startMockDrive
     */
    public synchronized void stopDriveManually() {
        // stopMockDrive repeats this check.
        ensureMockTripsAllowed();
        CLog.i(TAG, "stopDriveManually");
        stopMockDrive(DriveStartStopMethod.MANUAL);
    }

    /**
     * Starts a canned drive with the given trip id.
     * Applications should use the general startMockDrive handler.
     * @param tripId canned trip identification
     */
    @Deprecated
    private void startCannedDrive(DriveStartStopMethod method, String tripId) {
        if (method != DriveStartStopMethod.MANUAL &&
                method != DriveStartStopMethod.AUTOMATIC &&
                method != DriveStartStopMethod.TAG) {
            throw new CmtRuntimeException("Mock drive must be MANUAL, AUTOMATIC, "+
                    "or TAG.");
        }
        DriveDetectorType driveDetector = configuration.getActiveDriveDetector();
        if ((driveDetector == DriveDetectorType.EXTERNAL_ONLY ||
                driveDetector == DriveDetectorType.EXTERNAL_WITH_TAG) &&
                method != DriveStartStopMethod.MANUAL) {
            DebugUtils.toast(context, TAG, "EXTERNAL type trip detector can only record "+
                    "manual trips", false);
            return;
        }
        if (driveDetector != DriveDetectorType.PHONE_ONLY &&
                method == DriveStartStopMethod.AUTOMATIC) {
            DebugUtils.toast(context, TAG, "Phone-only trip detector not enabled", false);
            return;
        }
        if (driveDetector != DriveDetectorType.TAG &&
                method == DriveStartStopMethod.TAG) {
            DebugUtils.toast(context, TAG, "Tag trip detector not enabled", false);
            return;
        }
        boolean detectionActive = userManager.isDriveDetectionActive();
        if (!detectionActive) {
            DebugUtils.toast(context, TAG, "Drive detection is not active", false);
            return;
        }
        if (CmtService.isInDrive()) {
            DebugUtils.toast(context, TAG, "Trip already in process", false);
            return;
        }
        if (method == DriveStartStopMethod.TAG) {
            broadcastRecordingLevel(RecordingLevel.HIGH);
        } else {
            StartStopTuple tuple = method == DriveStartStopMethod.AUTOMATIC
                    ? StartStopTuple.getAutomaticStart(PhoneOnlyStartReason.TEST)
                    : StartStopTuple.getCannedStart(method, tripId);
            broadcastTuple(tuple);
        }
    }



    /**
     * Pretend to stop a trip using the specified method. The trip stops as if
     * it had been detected and stopped by the given method. This can be used to force the app to
     * record a trip for testing purposes. The CMT service must be running.
     */
    public void stopMockDrive(DriveStartStopMethod method) {
        ensureMockTripsAllowed();
        if (method != DriveStartStopMethod.MANUAL &&
                method != DriveStartStopMethod.AUTOMATIC &&
                method != DriveStartStopMethod.TAG) {
            throw new CmtRuntimeException("Mock drive must be MANUAL, AUTOMATIC, " +
                    "or TAG.");
        }
        if (!CmtService.isInDrive()) {
            DebugUtils.toast(context, TAG, "No trip is in process", false);
            return;
        }
        CLog.i(TAG, "stopMockDrive " + method);
        if (method == DriveStartStopMethod.TAG) {
            // The TAG stop goes through the recording-level path as a TAG stop tuple.
            broadcastRecordingLevel(RecordingLevel.LOW);
        } else {
            broadcastStop(method);
        }
    }

    /**
     * Broadcasts a stop change for the given method.
     * @param method Stop method to be used
     */
    private void broadcastStop(DriveStartStopMethod method) {
        StartStopTuple tuple = StartStopTuple.getStop(method);
        broadcastTuple(tuple);
    }

    private void broadcastTuple(StartStopTuple tuple) {
        Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        // Sent as a local broadcast, so only receivers inside this process see it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastRecordingLevel(RecordingLevel level) {
        // Any level other than HIGH maps to a TAG stop.
        StartStopTuple tuple = (level == RecordingLevel.HIGH)
                ? StartStopTuple.getStart(DriveStartStopMethod.TAG)
                : StartStopTuple.getStop(DriveStartStopMethod.TAG);
        Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void ensureMockTripsAllowed() {
        // When the preference is unset, the default from AppConfiguration applies. The preference
        // is checked before the service state.
        if (!Sp.getBooleanPreference(Sp.get(),
                "allow_developers_to_start_trips_for_testing",
                AppConfiguration.PREF_ALLOW_DEVELOPERS_TO_START_TRIPS_FOR_TESTING_DEFAULT)) {
            throw new CmtRuntimeException("Developer setting to allow mock trips must be "+
                    "enabled");
        }
        if (!CmtService.isRunning()) {
            throw new CmtRuntimeException("Service must be running before mock trips can "+
                    "be started or stopped");
        }
    }
}
