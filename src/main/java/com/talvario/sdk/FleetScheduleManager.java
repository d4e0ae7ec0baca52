/*
 * Tracks whether a fleet user is inside a standby period of the recording schedule stored in
 * preferences. getSchedule and isOffDuty compute the schedule lazily and cache it, with
 * scheduleLoaded marking the cache as valid. refreshSchedule always recomputes. When the result
 * changes, it re-arms an alarm for the end of the current period, broadcasts the new FleetSchedule
 * locally and, outside standby, notifies AutoStartReceiver. The alarm goes to
 * FleetScheduleReceiver, which calls refreshSchedule again, so each period end arms the next one.
 */
package com.talvario.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;

import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.FleetSchedule;
import com.talvario.sdk.types.RecordingSchedule;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Manages the current FleetSchedule.
 * <p>
 * <ul>
 * <li>The schedule is computed from the recording schedule stored in the preferences.
 * <li>When the computed schedule changes, the new FleetSchedule is broadcast locally
 * <li>An alarm is set to go off when the current schedule period ends
 * </ul>
 */

public class FleetScheduleManager {
    public static final String TAG = "FleetScheduleManager";
    public static FleetScheduleManager instance;

    public final Context context;
    public final AlarmManager alarmManager;
    public final Configuration configuration;
    public FleetSchedule schedule;
    /**
     * While false, the next getSchedule or isOffDuty recomputes the schedule; clearSchedule sets
     * it back to false.
     */
    public boolean scheduleLoaded = false;

    public FleetScheduleManager(Context context) {
        this.context = context.getApplicationContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            CLog.e(TAG, "Alarm manager does not exist", null);
        }
        this.configuration = AppConfiguration.getConfiguration(context);
    }

    public static synchronized FleetScheduleManager get(Context context) {
        if (instance == null) {
            instance = new FleetScheduleManager(context);
        }
        return instance;
    }

    /**
     * The PendingIntent is rebuilt from the same receiver, action and request code, so it matches
     * the alarm armed earlier and cancel removes it.
     */
    public synchronized void clearSchedule() {
        schedule = null;
        scheduleLoaded = false;
        PendingIntent alarmPi = buildPendingIntent();
        alarmManager.cancel(alarmPi);
    }

    public synchronized void reset() {
        clearSchedule();
    }

    public synchronized FleetSchedule getSchedule() {
        if (!configuration.isFleetUser()) {
            return null;
        }
        loadSchedule();
        return schedule;
    }

    /**
     * Walks standbyTime in order and returns at the first match, so entries are expected in time
     * order. A time strictly inside a window gives standby until its end; a time before a window
     * gives not-standby until its start; a time past all windows gives not-standby with no end.
     * With windows 10:00-12:00 and 14:00-16:00, 13:00 skips the first window and yields (false,
     * 14:00). A time exactly at a start is neither after nor before it, so that window is skipped.
     * Parse errors and a missing preference both yield null.
     */
    private FleetSchedule computeSchedule(long atTime) {
        String scheduleJson = Sp.get().getString("RECORDING_SCHEDULE_JSON", null);
        if (scheduleJson == null) {
            return null;
        }
        try {
            RecordingSchedule schedule = GsonHelper.getGson().fromJson(scheduleJson, new TypeToken<RecordingSchedule>() {
            }.getType());
            Date dateAtTime = new Date(atTime);
            for (RecordingSchedule.StandbyTime time : schedule.standbyTime) {
                if (dateAtTime.after(time.start) && dateAtTime.before(time.end)) {
                    return new FleetSchedule(true, time.end);
                } else if (dateAtTime.before(time.start)) {
                    return new FleetSchedule(false, time.start);
                }
            }
            return new FleetSchedule(false, null);
        } catch (Exception e) {
            CLog.e(TAG, "getCurrentSchedule", e);
        }
        return null;
    }

    public synchronized void refreshSchedule() {
        FleetSchedule oldSchedule = schedule;
        schedule = computeSchedule(Clock.now());

        // Counts a change from null to a schedule, or from a schedule to anything different,
        // including null; null to null does nothing.
        if ((oldSchedule == null && schedule != null)
                || ((oldSchedule != null && !oldSchedule.equals(schedule)))) {
            scheduleAlarm();

            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(FleetSchedule.toIntent(schedule));
            if (!isOffDuty()) {
                CLog.i(TAG, "waking Service because standby ended");
                Intent serviceIntent = new Intent(context, AutoStartReceiver.class);
                serviceIntent.setAction("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED");
                context.sendBroadcast(serviceIntent);
            }
        }
    }

    /**
     * Non-fleet users are always off duty; a fleet user with no computable schedule is on duty;
     * otherwise the schedule's standby flag decides.
     */
    public synchronized boolean isOffDuty() {
        if (!configuration.isFleetUser()) {
            return true;
        }
        loadSchedule();

        if (schedule == null) {
            return false;
        }

        return schedule.inStandby;
    }

    private PendingIntent buildPendingIntent() {
        Intent alarmIntent = new Intent(context, FleetScheduleReceiver.class);
        alarmIntent.setAction("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED");
        // FLAG_CANCEL_CURRENT replaces any existing matching PendingIntent, so only one period-end
        // alarm exists at a time.
        return PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void loadSchedule() {
        if (!scheduleLoaded) {
            schedule = computeSchedule(Clock.now());
            scheduleLoaded = true;
        }
    }

    private void scheduleAlarm() {
        PendingIntent alarmPi = buildPendingIntent();
        alarmManager.cancel(alarmPi);
        if (schedule == null || schedule.endTime == null) {
            return;
        }
        // Fires 5 seconds after the period end, e.g. an end at 12:00:00 with the time now 11:59:00
        // gives 65,000 ms. A negative wait means the end passed more than 5 seconds ago, and no
        // alarm is set.
        long waitFor = schedule.endTime.getTime() - Clock.now() + 5000;// 5 secs
        // after
        // estimated end time
        if (waitFor < 0) {
            CLog.w(TAG, "Cannot set alarm in the past " + waitFor);
        } else {
            // Converted to elapsed realtime so a wall-clock change does not move the alarm;
            // ELAPSED_REALTIME alarms do not wake a sleeping device.
            long alarmMillis = SystemClock.elapsedRealtime() + waitFor;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, alarmMillis, alarmPi);
        }
    }

    public void scheduleWorker() {
        WorkManager workManager = WorkManager.getInstance(context);
        // Runs every 3 hours while connected. REPLACE on the unique name keeps a single periodic
        // job, and the tag is what cancelWorker uses to find it.
        WorkRequest.Builder requestBuilder = new PeriodicWorkRequest.Builder(FleetScheduleWorker.class, 3L, TimeUnit.HOURS);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        requestBuilder.setConstraints(constraints);
        requestBuilder.addTag("FleetScheduleManager");
        PeriodicWorkRequest workRequest = (PeriodicWorkRequest) requestBuilder.build();
        workManager.enqueueUniquePeriodicWork("FleetScheduleManager", ExistingPeriodicWorkPolicy.REPLACE,
                workRequest);
    }

    public void cancelWorker() {
        WorkManager.getInstance(context).cancelAllWorkByTag("FleetScheduleManager");
    }
}
