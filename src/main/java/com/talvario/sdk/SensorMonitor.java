/*
 * Checks during a trip whether one hardware sensor, such as the accelerometer or gyroscope,
 * delivers changing readings, and records a device failure event when it does not. reset clears
 * the counters, the second onStartRequested call after it registers the listener and stamps the
 * start time, onSensorChanged counts samples and notes motion for up to 30 seconds, and onTripStop
 * unregisters and asks checkHealth for a verdict. checkHealth, reset, onTripStop and the counting
 * step in onSensorChanged run under the object lock because the sensor callback and the trip calls
 * share these fields.
 */
package com.talvario.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.talvario.sdk.tuple.DeviceEvent;

public class SensorMonitor implements SensorEventListener {

    public final DeviceEventsManager deviceEvents;
    public final SensorManager sensorManager;
    public final Sensor sensor;
    public final int sensorType;

    public long monitorStartMs = 0;
    public int sampleCount = 0;
    public int startRequestCount = 0;

    public boolean motionDetected = false;

    public float lastX = 0;
    public float lastY = 0;
    public float lastZ = 0;

    public SensorMonitor(Context appContext, int sensorType, DeviceEventsManager deviceEvents) {
        this.sensorType = sensorType;
        this.deviceEvents = deviceEvents;

        Sensor s = null;
        SensorManager sm = null;
        // The finally block assigns both final fields, leaving null in either when the service or
        // sensor is unavailable; a null sensor makes checkHealth return -1.
        try {
            sm = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
            if (sm == null) {
                CLog.e("SensorMonitor", "Cannot access SensorManager", null);
            } else {
                s = sm.getDefaultSensor(sensorType);
                if (s == null) {
                    CLog.e("SensorMonitor", "Cannot access sensor " + sensorType, null);
                }
            }
        } finally {
            this.sensorManager = sm;
            this.sensor = s;
        }
    }

    private long getElapsedMs() {
        if (monitorStartMs <= 0) {
            return 0;
        } else {
            // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
            // durations stay correct over a long trip.
            long currentTimeMillis = android.os.SystemClock.elapsedRealtime();
            return currentTimeMillis - monitorStartMs;
        }
    }

    private static final long SENSOR_CHECKING_DURATION_MS = 600000;

    /**
     * Return -1 on failure, 0 in monitoring mode, and 1 on success
     * If called before monitoring is started, return value will be 0 unless the sensor is missing.
     */
    private synchronized int checkHealth() {
        if (sensor == null) {
            // already in failure mode
            return -1;
        }

        // Until 600000 ms (10 minutes) have passed since monitoring began, the result is 0, so
        // shorter trips never report a failure.
        if (monitorStartMs == 0 || getElapsedMs() < SENSOR_CHECKING_DURATION_MS) {
            // still in checking mode (or not started)
            return 0;
        }

        // Example: monitoring started and the trip stops 12 minutes later with 0 samples, or with
        // samples that never changed, so the result is -1.
        if (sampleCount <= 0 || !motionDetected) {
            // we did not detect a healthy sensor during this interval
            return -1;
        }

        // this sensor is working
        return 1;
    }

    private synchronized void startMonitoring() {
        CLog.i("SensorMonitor", "starting sampleCount=" + sampleCount);
        monitorStartMs = android.os.SystemClock.elapsedRealtime();
        setListening(true);
    }

    public void onStartRequested() {
        // Only the request that brings the count to exactly 2 starts monitoring; the first and any
        // after the second do nothing until reset sets the count back to 0.
        boolean startLcSensor = ++startRequestCount == 2;
        if (startLcSensor) {
            startMonitoring();
        }
    }

    /**
     * Call on the start of every trip if the monitor is not already in failure mode
     */
    public synchronized void reset() {
        sampleCount = 0;
        motionDetected = false;

        startRequestCount = 0;
    }

    public synchronized void onTripStop() {
        // Unregistering is skipped when the manager or sensor is missing, since nothing could have
        // been registered.
        if (sensorManager != null && sensor != null) {
            setListening(false);
        }
        int status = checkHealth();
        if (status == -1) {
            // Other sensor types still go through checkHealth but record no event.
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                CLog.w("SensorMonitor", "onTripStop ACCEL_FAILURE, trip duration=" + getElapsedMs());
                deviceEvents.record(DeviceEvent.ACCEL_FAILURE);
            } else if (sensorType == Sensor.TYPE_GYROSCOPE) {
                CLog.w("SensorMonitor", "onTripStop GYRO_FAILURE, trip duration=" + getElapsedMs());
                deviceEvents.record(DeviceEvent.GYRO_FAILURE);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        long currentTimeMs = android.os.SystemClock.elapsedRealtime();

        synchronized (this) {
            sampleCount++;

            // lastX, lastY and lastZ start at 0, so a first reading with any nonzero axis already
            // counts as motion.
            if (x != lastX || y != lastY || z != lastZ) {
                motionDetected = true;
            }

            // stop sampling 30 seconds after monitoring started
            if (monitorStartMs + 30000 < currentTimeMs) {
                setListening(false);
            }
        }

        lastX = x;
        lastY = y;
        lastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void setListening(boolean enabled) {
        if (enabled) {
            // SENSOR_DELAY_NORMAL is the slowest standard delivery rate, which is enough to see
            // whether values change.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            sensorManager.unregisterListener(this, sensor);
        }
    }
}
