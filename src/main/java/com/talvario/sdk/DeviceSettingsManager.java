/*
 * Keeps device settings in shared preferences and asks Syncher to send them when one changes.
 * These settings are the notification toggles, the display language, gyroscope presence and the
 * push token. Each setter writes through Sp.putSharedPreference and schedules a sync only when
 * that call returns true. scheduleSync itself does nothing unless the model is authenticated. Two
 * paths trigger a sync without a setter: onStart, when the language differs or a tracking key is
 * missing, and the AUTHENTICATED bus event, when gyroscope presence has never been recorded.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.squareup.otto.Subscribe;

import java.util.List;

public class DeviceSettingsManager extends AbstractManager {

    private static final String TAG = "DeviceSettingsManager";

    public DeviceSettingsManager(Model model) {
        super(model);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!model.isAuthenticated()){
            return;
        }
        syncIfLocaleChanged();
    }

    /**
     * A sync is sent when either preference key is missing or the current language differs from
     * the stored one. For example, stored "en" and current "de" schedules a sync and stores "de".
     */
    private void syncIfLocaleChanged() {
        String language = StringUtils.getLanguage();
        SharedPreferences sp = Sp.get();
        boolean shouldSend = (!sp.contains(DeviceSettingsConstants.DISPLAY_LOCALE) ||
            !sp.contains("update_device_settings_scheduled"));
        String storedLanguage = sp.getString(DeviceSettingsConstants.DISPLAY_LOCALE, "");
        if (!language.equals(storedLanguage)) {
            CLog.i(TAG, "User changed language=" + language);
            shouldSend = true;
        }

        if (shouldSend) {
            scheduleSync();
            // Both preferences are written as soon as scheduleSync is called, without waiting for
            // its callback.
            SharedPreferences.Editor edit = Sp.get(model.getContext()).edit();
            edit.putString(DeviceSettingsConstants.DISPLAY_LOCALE, StringUtils.getLanguage());
            edit.putBoolean("update_device_settings_scheduled", true);
            edit.apply();
        }
    }

    /**
     * The sensor lookup runs only while the preference is absent. Its result is stored, so later
     * calls read the cached value even if the sensors change.
     */
    public boolean hasGyro() {
        boolean hasGyro;
        SharedPreferences sp = Sp.get();
        if (sp.contains(DeviceSettingsConstants.PREF_HAS_GYROSCOPE)) {
            hasGyro = sp.getBoolean(DeviceSettingsConstants.PREF_HAS_GYROSCOPE,
                DeviceSettingsConstants.PREF_HAS_GYROSCOPE_DEFAULT);
        } else {
            SensorManager sensorManager = (SensorManager) model.getContext().getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> listSensor = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
            hasGyro = (listSensor != null && listSensor.size() > 0);
            CLog.v(TAG, "hasGyro=" + hasGyro);
            Sp.putSharedPreference(DeviceSettingsConstants.PREF_HAS_GYROSCOPE, hasGyro, TAG);
        }
        return hasGyro;
    }

    /**
     * Only AUTHENTICATED is acted on. Because hasGyro stores the gyroscope key, this branch sends
     * at most once per preferences store.
     */
    @Subscribe
    public void onAuthStateChange(AuthStateChange lev) {
        CLog.i(TAG, "onAuthStateChange " + lev);
        switch (lev) {
            case AUTHENTICATED:
                if (!Sp.get().contains(DeviceSettingsConstants.PREF_HAS_GYROSCOPE)) {
                    // We haven't sent information about gyro sensors yet.
                    hasGyro();
                    scheduleSync();
                }
        }
    }

    /**
     * When logged out, the token is dropped rather than stored, so nothing remains for a later
     * sync to send.
     */
    public void setFirebaseId(String token) {
        if(!model.isAuthenticated()){
            CLog.w(TAG, "setFirebaseId: NOAUTH");
            return;
        }
        boolean changed = Sp.putSharedPreference(DeviceSettingsConstants.PUSH_TOKEN, token, TAG);
        if (changed) {
            CLog.i(TAG, "setFirebaseId " + StringUtils.getShortenedString(token));
            scheduleSync();
        }
    }

    /**
     * The callback only logs, so a send that reports needsReschedule is not rescheduled from here.
     */
    private void scheduleSync() {
        if(!model.isAuthenticated()){
            CLog.i(TAG, "schedule: NOAUTH");
            return;
        }
        Syncher.get(model.getContext()).sendDeviceSettings(new SyncCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i(TAG, "schedule: finished needsReschedule=" + needsReschedule);
            }
        });
    }

    /**
     * The value is stored even when logged out, but scheduleSync still requires authentication, so
     * a change made then is not sent by this call.
     */
    public void setNotifyOnNewBadge(boolean v) {
        CLog.v(TAG, "setNotifyOnNewBadge v=" + v);
        boolean scheduleSync = Sp.putSharedPreference(DeviceSettingsConstants.PREF_PUSH_NEW_BADGE_KEY, v, TAG);
        if (scheduleSync) {
            scheduleSync();
        }
    }

    public void setNotifyOnNewFriendRequests(boolean v) {
        CLog.v(TAG, "setNotifyOnNewFriendRequests v=" + v);
        boolean scheduleSync = Sp.putSharedPreference(DeviceSettingsConstants.PREF_PUSH_FRIEND_REQUESTS_KEY, v, TAG);
        if (scheduleSync) {
            scheduleSync();
        }
    }

    public void setNotifyOnNewMessages(boolean v) {
        CLog.v(TAG, "setNotifyOnNewMessages v=" + v);
        boolean scheduleSync = Sp.putSharedPreference(DeviceSettingsConstants.PREF_PUSH_FRIEND_MESSAGES_KEY, v, TAG);
        if (scheduleSync) {
            scheduleSync();
        }
    }

    public void setNotifyOnNewResults(boolean v) {
        CLog.v(TAG, "setNotifyOnNewResults v=" + v);
        boolean scheduleSync = Sp.putSharedPreference(DeviceSettingsConstants.PREF_PUSH_NEW_RESULTS_KEY, v, TAG);
        if (scheduleSync) {
            scheduleSync();
        }
    }

    /**
     * Each getter returns true for a key that has never been written.
     */
    public boolean isNotifyOnNewBadge() {
        return Sp.get().getBoolean(DeviceSettingsConstants.PREF_PUSH_NEW_BADGE_KEY,
            DeviceSettingsConstants.PREF_PUSH_NEW_BADGE_DEFAULT);
    }

    public boolean isNotifyOnNewMessages() {
        return Sp.get().getBoolean(DeviceSettingsConstants.PREF_PUSH_FRIEND_MESSAGES_KEY,
            DeviceSettingsConstants.PREF_PUSH_FRIEND_MESSAGES_DEFAULT);
    }

    public boolean isNotifyOnNewResults() {
        return Sp.get().getBoolean(DeviceSettingsConstants.PREF_PUSH_NEW_RESULTS_KEY,
            DeviceSettingsConstants.PREF_PUSH_NEW_RESULTS_DEFAULT);
    }

    public boolean isNotifyOnNewFriendRequests() {
        return Sp.get().getBoolean(DeviceSettingsConstants.PREF_PUSH_FRIEND_REQUESTS_KEY,
            DeviceSettingsConstants.PREF_PUSH_FRIEND_REQUESTS_DEFAULT);
    }
}
