/*
 * Tracks phone battery state for trip recording. It reads the sticky ACTION_BATTERY_CHANGED intent
 * into a BatteryTuple, keeps a low-battery flag in step with the system, and decides whether
 * recording may run. broadcastBatteryStatus, evaluateBatteryOk and isBatteryOkToRecordDrive all go
 * through readBatteryTuple. A successful read also stores or clears an unplugged reference point
 * in SharedPreferences, from which getBatteryDrainRate computes percent lost per hour. Recording
 * is allowed when plugged in, or when the low flag is clear and the level meets the configured
 * trip minimum, and power-save mode blocks it. evaluateBatteryOk with report set records device
 * events, toggles the low-battery notification and broadcasts, but only when a result changes from
 * the last report.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.Sp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BatteryMonitor {
    /**
     * Lazily created by get, so callers that use get share one low flag, one set of last-reported
     * results and one lock.
     */
    public static BatteryMonitor instance;
    /**
     * Holds the application context, so the long-lived singleton keeps no shorter-lived Activity
     * or Service context.
     */
    public final Context context;
    public final DeviceEventsManager deviceEvents;
    /**
     * Guards the read-then-write of the two SharedPreferences keys for the unplugged reference
     * point, so a save and a discard in this object cannot interleave.
     */
    public final Object lock = new Object();
    /**
     * Starts false. setPhoneBatteryLow changes it and records a device event on each change.
     */
    public Boolean batteryLow = false;
    /**
     * Both start null, so the first reporting evaluateBatteryOk call always emits its event and
     * broadcast. After that they hold the last reported values.
     */
    public Boolean lastRecordingOk = null;
    public Boolean lastBatteryOk = null;

    public BatteryMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.deviceEvents = DeviceEventsManager.getInstance(this.context);
    }

    public static synchronized BatteryMonitor get(Context context) {
        if (instance == null) {
            instance = new BatteryMonitor(context);
        }
        return instance;
    }

    public void broadcastBatteryStatus() {
        BatteryTuple bs = readBatteryTuple();
        // Readings outside 0..100 are dropped. The level is used as reported and is not divided by
        // the EXTRA_SCALE value.
        if (bs == null || bs.level < 0 || bs.level > 100) {
            CLog.w("BatteryMonitor", "ignoring bogus battery changed reading=" + bs);
            return;
        }

        TupleWriter.pushBattery(bs);

        boolean batteryOk = isBatteryOkForTrip(bs);

        // Power-save mode overrides an otherwise acceptable battery, so the broadcast says
        // recording is inactive. Unlike evaluateBatteryOk, this method broadcasts on every valid
        // reading and leaves lastRecordingOk alone.
        if (batteryOk && bs.powerSave != null && bs.powerSave) {
            batteryOk = false;
        }

        Intent intent = new Intent("action.ACTION_BATTERY_STATUS");
        intent.putExtra("extra.EXTRA_IS_RECORDING_ACTIVE", batteryOk);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public synchronized void setPhoneBatteryLow(boolean isLow) {
        // Only a change is recorded and calls with the unchanged value do nothing, so the
        // DEVICE_LOW_BATTERY and DEVICE_OKAY_BATTERY events alternate.
        if (batteryLow == null || isLow != batteryLow) {
            CLog.i("BatteryMonitor", "setPhoneBatteryLow " + batteryLow + "->" + isLow);
            DeviceEvent type = isLow ? DeviceEvent.DEVICE_LOW_BATTERY :
                    DeviceEvent.DEVICE_OKAY_BATTERY;
            deviceEvents.record(new DeviceEventTuple(type));
            batteryLow = isLow;
        }
    }

    public synchronized boolean isBatteryLow() {
        return batteryLow;
    }

    public BatteryTuple readBatteryTuple() {
        // The power-save value is passed into the tuple as-is and may be null. Later checks treat
        // null as not in power save.
        final Boolean isPowerSave = BatteryOptimizationUtils.getIsPowerSaveMode(context);

        // Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
        // without leaving a receiver registered. Extras that are absent read as 0, false or null.
        Intent battery = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            CLog.w("BatteryMonitor", "read: could not access battery state");
            return null;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int health = battery.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        boolean present = battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        String technology = battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        int voltage = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

        // Starts from the stored low flag of the instance returned by get, then reconciles it with
        // the intent below.
        boolean low = get(context).isBatteryLow();
        // From Android P the intent can carry EXTRA_BATTERY_LOW, which then overrides the stored
        // flag in either direction. For example, stored true with the extra false calls
        // setPhoneBatteryLow(false) and the tuple reports low=false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && battery.hasExtra(BatteryManager.EXTRA_BATTERY_LOW)) {
            boolean batteryLow = battery.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
            if (low != batteryLow) {
                CLog.w("BatteryMonitor", "Battery intent reported battery_low=" + batteryLow);
                setPhoneBatteryLow(batteryLow);
                low = batteryLow;
            }
        } else {
            // workaround incorrect isBatteryLow reading: does not go back to false as quickly as it
            // should
            if (low && level > 15) {
                // Example: a stored low flag at level 16 is cleared here, while at level 15 or
                // below it is kept. This path never sets the flag to true.
                CLog.w("BatteryMonitor",
                        "Setting battery_low false." + " Level=" + level);
                low = false;
                setPhoneBatteryLow(false);
            }
        }

        // Only AC, USB and wireless count as plugged here. Any other EXTRA_PLUGGED value,
        // including 0, stores an unplugged reference point, and saveBatteryPoint keeps that point
        // only if none exists yet.
        if (!((plugged == BatteryManager.BATTERY_PLUGGED_AC) ||
        (plugged == BatteryManager.BATTERY_PLUGGED_USB) ||
        (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS))) {
            saveBatteryPoint(level);
        } else {
            discardBatteryPoint();
        }

        return new BatteryTuple(level, health, plugged, scale, present, status, technology,
                temperature, voltage, low, isPowerSave);
    }

    /**
     * Returns the percent lost per hour since the stored unplugged point, rounded to 4 decimals,
     * or -1 whenever it cannot be computed.
     */
    public double getBatteryDrainRate() {
        int batteryState = -1;
        long timeSinceLastAccess =-1;

        // Read together under the same lock that saveBatteryPoint and discardBatteryPoint hold
        // while they update the pair.
        synchronized (lock) {
            batteryState = Sp.get(context).getInt("battery_state_since_last_unplugged", -1);
            timeSinceLastAccess = Sp.get(context).getLong("battery_epoch_timestamp_since_last_unplugged", -1);
        }

        if (batteryState == -1 || timeSinceLastAccess == -1) {
            CLog.di("BatteryMonitor", "getBatteryDrainRate",
                    "No valid reference point to calculate drain rate from");
            return -1;
        }

        long currentTime = Clock.now();
        // A reference point younger than one hour (3,600,000 ms) yields -1.
        if (currentTime - timeSinceLastAccess < (60 * 60 * 1000)) {
            CLog.di("BatteryMonitor", "getBatteryDrainRate",
                    "Not enough time passed to calculate battery drain rate");
            return -1;
        }

        final Intent batteryIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            CLog.di("BatteryMonitor", "getBatteryDrainRate", "rate: could not access battery state");
            return -1;
        }

        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Charging moves the level upward, so a plugged-in reading gives no drain rate.
        if ((plugged == BatteryManager.BATTERY_PLUGGED_AC) ||
                (plugged == BatteryManager.BATTERY_PLUGGED_USB) ||
                (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)) {
            CLog.di("BatteryMonitor", "getBatteryDrainRate", "cannot calculate battery drain rate when plugged in");
            return -1;
        }

        int currentLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        long timeDelta = Clock.now() - timeSinceLastAccess;
        int level = currentLevel - batteryState;
        // A level above the reference point, or a clock that went backwards, gives -1. An
        // unchanged level passes and gives 0.0.
        if (level > 0 || (timeDelta < 0)) {
            return -1;
        } else {
            // Example: a reference of 80 and a current 74 two hours later give level -6, unitDelta
            // 6 × 3,600,000 = 21,600,000 and timeDelta 7,200,000, so the rate is 3.0 percent per
            // hour. The leading -1 turns the negative level into a positive drop.
            long unitDelta = -1L * 60 * 60 * 1000 * level;
            double rawDrainRate = Double.valueOf(unitDelta) / Double.valueOf(timeDelta);
            BigDecimal bd = BigDecimal.valueOf(rawDrainRate);
            // HALF_UP at scale 4 turns, for example, 1.23456 into 1.2346.
            bd = bd.setScale(4, RoundingMode.HALF_UP);
            double drainRate = bd.doubleValue();
            CLog.di("BatteryMonitor", "getBatteryDrainRate",
                    "Battery drain rate calculated to be " + drainRate);
            return drainRate;
        }
    }

    /**
     * Clears the reference point when the phone is plugged in, so the next unplugged reading
     * starts a new one. Nothing is written when neither key is present.
     */
    public void discardBatteryPoint() {

        synchronized (lock) {
            int batteryState = Sp.get(context).getInt("battery_state_since_last_unplugged", -1);
            long epochTimestamp = Sp.get(context).getLong("battery_epoch_timestamp_since_last_unplugged", -1);

            // Either key alone is enough to remove both, so a half-present pair never survives.
            if (batteryState != -1 || epochTimestamp != -1) {
                CLog.di("BatteryMonitor", "discardBatteryPoint",
                        "Discarding existing battery point at level: " + batteryState +
                                " at time: " + new Date(epochTimestamp));
                final SharedPreferences.Editor editor = Sp.get(context).edit();
                editor.remove("battery_state_since_last_unplugged");
                editor.remove("battery_epoch_timestamp_since_last_unplugged");
                editor.apply();

            }
        }
    }

    /**
     * Stores only the first unplugged reading. Once both keys exist, later readings leave them
     * alone, so the point marks the start of the current unplugged stretch.
     */
    private void saveBatteryPoint(int batteryState) {
        long epochTimestamp = Clock.now();

        synchronized (lock) {
            int batteryStateInSp = Sp.get(context).getInt("battery_state_since_last_unplugged", -1);
            long epochTimestampInSp = Sp.get(context).getLong("battery_epoch_timestamp_since_last_unplugged", -1);

            if (batteryStateInSp == -1 || epochTimestampInSp == -1) {
                CLog.di("BatteryMonitor", "saveBatteryPoint",
                        "Saving battery point at " + batteryState + " at time: " + new Date(epochTimestamp));
                final SharedPreferences.Editor editor = Sp.get(context).edit();
                editor.putInt("battery_state_since_last_unplugged", batteryState);
                editor.putLong("battery_epoch_timestamp_since_last_unplugged", epochTimestamp);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the next read already sees the new point.
                editor.apply();
            }
        }
    }

    /**
     * Should Cmt service be recording a trip.
     *
     * This check is specific to the not charging case.
     *
     */
    public boolean isBatteryOkForTrip(BatteryTuple bs) {
        if (bs == null) {
            // could not access battery state, return true by default
            return true;
        }
        if (bs.plugged != 0) {
            // always ok if charging
            return true;
        }

        // The low flag blocks recording here even when the level meets the minimum.
        // isChargedEnough is the same check without this step.
        if (bs.low) {
            return false;
        }

        int level = bs.level;
        // The comparison is inclusive: with a configured minimum of 20, level 20 passes and 19
        // fails.
        return level >= AppConfiguration.getConfiguration().getMinBatteryLevelToStartTrip();
    }

    /**
     * Whether the battery level is high enough, ignoring the low battery flag.
     *
     */
    public boolean isChargedEnough(BatteryTuple bs) {
        if (bs == null) {
            // could not access battery state, return true by default
            return true;
        }
        if (bs.plugged != 0) {
            // always ok if charging
            return true;
        }

        int level = bs.level;
        return level >= AppConfiguration.getConfiguration().getMinBatteryLevelToStartTrip();
    }

    /**
     * Check battery level.
     *
     * @param report whether to record state changes, update the notification and broadcast the status
     * @return true if recording should run.
     */
    public boolean evaluateBatteryOk(boolean report) {
        BatteryTuple bs = readBatteryTuple();
        if (bs == null) {
            // could not access battery state, return true
            return true;
        }

        // The device event tracks the charge level alone, ignoring the low flag and power save.
        // recordingOk below takes both into account.
        boolean chargedOk = isChargedEnough(bs);
        if (report) {
            if (lastBatteryOk == null || lastBatteryOk != chargedOk) {
                Map<String, Object> users = new HashMap<>();
                users.put("level", bs.level);
                DeviceEvent type = chargedOk ? DeviceEvent.OKAY_BATTERY : DeviceEvent.LOW_BATTERY;
                deviceEvents.record(new DeviceEventTuple(type, users));
                lastBatteryOk = chargedOk;
            }
        }

        boolean batteryOk = isBatteryOkForTrip(bs);
        boolean recordingOk = batteryOk;

        // Power save can only downgrade: it never turns a failing battery check into true.
        if (recordingOk) {
            if (bs.powerSave != null && bs.powerSave) {
                recordingOk = false;
            }
        }

        if (report) {
            if (lastRecordingOk == null || recordingOk != lastRecordingOk) {
                CLog.i("BatteryMonitor", "isBatteryOkToRecordDrive " + lastRecordingOk + "->" + recordingOk);
                // The notification follows batteryOk rather than recordingOk. When only power save
                // blocks recording, the low-battery notification is hidden, not shown.
                if (!batteryOk) {
                    CmtNotificationManager.getInstance(context)
                            .display(ServiceNotificationType.SUSPENDED_LOW_BATTERY, -1);
                } else {
                    CmtNotificationManager.getInstance(context)
                            .hideIfShowing(ServiceNotificationType.SUSPENDED_LOW_BATTERY);
                }

                // broadcast state
                Intent intent = new Intent("action.ACTION_BATTERY_STATUS");
                intent.putExtra("extra.EXTRA_IS_RECORDING_ACTIVE", recordingOk);
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                // Here the tuple is pushed only when recordingOk changes, unlike
                // broadcastBatteryStatus, which pushes every valid reading.
                TupleWriter.pushBattery(bs);
                lastRecordingOk = recordingOk;

                LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER"));
            }
        }

        return recordingOk;
    }

    /**
     * Check battery level.
     *
     * @return true if recording should run.
     */
    public boolean isBatteryOkToRecordDrive() {
        // Passing false skips events, the notification and the broadcasts. readBatteryTuple still
        // updates the low flag and the stored reference point.
        return evaluateBatteryOk(false);
    }
}
