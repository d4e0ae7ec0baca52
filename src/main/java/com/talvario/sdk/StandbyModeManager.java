/*
 * Stores a standby period as an end-time preference: the key's presence means standby, and its
 * value is when standby should end. setStandbyMinutes starts or clears standby by writing or
 * removing that key. It also shows or hides the standby notification, arms or clears an alarm,
 * records a device event and broadcasts a listener update. exitStandbyMode ends standby with an
 * automatic event. get builds one shared instance, whose constructor clears a standby whose end
 * has passed.
 */
package com.talvario.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;
import java.util.Map;

public class StandbyModeManager {

    public static StandbyModeManager INSTANCE = null;
    public final CoreEnv env;
    public final CmtNotificationManager serviceNotificationManager;

    public StandbyModeManager(CoreEnv env, CmtNotificationManager serviceNotificationManager) {
        this.env = env;
        this.serviceNotificationManager = serviceNotificationManager;

        // sanity check whether we're still in standby mode
        long standbyEndTime = getStandbyEndTime();
        long now = System.currentTimeMillis();
        // The end time counts as missed only once it is more than 10 s in the past. For example,
        // with end 1,000,000, now 1,010,001 clears standby while now 1,009,000 keeps it. The
        // fields are set before this check because setStandbyMinutes uses both.
        if (standbyEndTime > 0 && now -10000 > standbyEndTime) {
            CLog.w(TAG, "Missed our wakeup alarm was=" + standbyEndTime + " now=" + now);
            setStandbyMinutes(0);
        }
    }

    private static final String TAG = "StandbyModeManager";

    /**
     * Passing 0 or less only cancels. A positive time replaces any earlier alarm, since the cancel
     * and the new PendingIntent match the same receiver intent and request code. RTC does not wake
     * the device, so delivery can come after the end time.
     */
    private void setAlarm(long when) {
        AlarmManager alarmManager = (AlarmManager)env.getContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null){
            CLog.e(TAG, "Alarm manager does not exist",null);
            return;
        }
        Intent intent = new Intent(env.getContext(), StandbyModeReceiver.class);
        intent.setAction("com.talvario.action.ACTION_STANDBY_MODE_ENDED");
        PendingIntent pi = PendingIntent.getBroadcast(env.getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // cancel any previous alarm
        alarmManager.cancel(pi);
        if (when > 0) {
            CLog.i(TAG, "setAlarm for " + when);
            alarmManager.set(AlarmManager.RTC, when, pi);
        } else {
            CLog.i(TAG, "cleared alarm (if one existed)");
        }
    }

    public static synchronized StandbyModeManager get(Context context){
        if(INSTANCE == null){
            INSTANCE = new StandbyModeManager(new DefaultCoreEnv(context), CmtNotificationManager.getInstance(context));
        }
        return INSTANCE;
    }

    public void exitStandbyMode() {
        long now = System.currentTimeMillis();
        long standbyEndTime = env.getSp().getLong("com.talvario.drivewell.PREF_STANDBY_END_TIME", 0);
        CLog.i(TAG, "exiting standby mode at " + now + ", supposed to exit at " + standbyEndTime);

        // An end time of 0 is only logged. The key is still removed and the event is recorded with
        // method automatic, unlike manual in setStandbyMinutes.
        if(standbyEndTime == 0){
            CLog.w(TAG, "recordExit: did not think we were in standby mode");
        }
        env.getSp().edit().remove("com.talvario.drivewell.PREF_STANDBY_END_TIME").apply();
        env.getEventsManager().record(createEventTuple(DeviceEvent.STANDBY_OFF, "automatic", null));
        serviceNotificationManager.hide(ServiceNotificationType.STANDBY_MODE);
        env.getLocalBroadcastManager().sendBroadcast(new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER"));
    }

    public long getStandbyEndTime() {
        long standbyEndTime = Sp.get().getLong("com.talvario.drivewell.PREF_STANDBY_END_TIME", 0);
        return standbyEndTime;
    }

    /**
     * Tests whether the key is present, not the stored time, so an expired end time still counts
     * as standby until the key is removed.
     */
    public boolean isInStandby() {
        return Sp.get().contains("com.talvario.drivewell.PREF_STANDBY_END_TIME");
    }

    public void setStandbyMinutes(int durationMinutes) {
        CLog.i(TAG, "setStandbyMinutes duration=" + durationMinutes);

        DeviceEventTuple tuple = null;
        if (durationMinutes > 0) {
            // 60L forces long arithmetic so large durations do not overflow int; 30 minutes adds
            // 1,800,000 ms to Clock.now().
            long endTime = Clock.now() + (durationMinutes * 60L * 1000);
            env.getSp().edit().putLong("com.talvario.drivewell.PREF_STANDBY_END_TIME", endTime).apply();

            serviceNotificationManager.display(ServiceNotificationType.STANDBY_MODE, durationMinutes);

            // schedule alarm to end standby mode
            setAlarm(endTime);

            // Only a phone-only drive detector has its current trip stopped with a standby stop
            // tuple; other detectors keep the trip and log a warning.
            if(CmtService.isInDrive()){
                DriveDetectorType driveDetector = env.getConfiguration().getActiveDriveDetector();
                if(driveDetector == DriveDetectorType.PHONE_ONLY) {
                    // end the current trip
                    StartStopTuple startStop = StartStopTuple.getStop(DriveStartStopMethod.STANDBY);
                    Intent stopIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
                    stopIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", startStop);
                    env.getLocalBroadcastManager().sendBroadcast(stopIntent);
                } else {
                    CLog.w(TAG, "setStandbyMinutes not ending trip because " + driveDetector + " drive detector");
                }
            }

            tuple = createEventTuple(DeviceEvent.STANDBY_ON, "manual", endTime);
        }
        else {
            if (env.getSp().contains("com.talvario.drivewell.PREF_STANDBY_END_TIME")) {
                env.getSp().edit().remove("com.talvario.drivewell.PREF_STANDBY_END_TIME").apply();
                tuple = createEventTuple(DeviceEvent.STANDBY_OFF, "manual", null);
            }

            // cancel any standby notifications
            serviceNotificationManager.hide(ServiceNotificationType.STANDBY_MODE);

            // cancel any previous alarm
            setAlarm(0);
        }

        if (tuple != null) {
            env.getEventsManager().record(tuple);
        }

        BgTripReceiver.bootstrap(TAG, env.getContext());

        // notify listeners that the state has changed
        env.getLocalBroadcastManager().sendBroadcast(new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER"));
    }

    /**
     * Builds event properties holding the method and, only when end_ts is non-null, the end time
     * in milliseconds.
     */
    public DeviceEventTuple createEventTuple(DeviceEvent event, String method, Long end_ts) {
        Map<String, Object> event_props = new HashMap<String, Object>();
        event_props.put("method", method);
        if (end_ts != null) {
            event_props.put("end_ts", end_ts);
        }
        return new DeviceEventTuple(event, event_props);
    }


    public void clearAlarm() {
        // clear old alarm
        setAlarm(0);
    }
}
