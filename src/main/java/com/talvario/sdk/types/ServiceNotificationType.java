package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A warning the SDK asks the app to show or hide as a notification (sent as a Parcelable extra of
 * the WARNING_NOTIFICATION broadcast). Parceled by ordinal.
 */
public enum ServiceNotificationType implements Parcelable {
    ACTIVITY_RECOGNITION_PERMISSION_MISSING,
    BACKGROUND_RESTRICTED,
    BTLE_DISABLED,
    BTLE_TAG_IMPACT_ALERT,
    GOOGLE_PLAY_SERVICE,
    GPS,
    GPS_FAILURE,
    GPS_PERMISSION,
    NETLOC,
    NETLOC_PERMISSION,
    PANIC_BUTTON,
    STANDBY_MODE,
    SUSPENDED_LOW_BATTERY,
    SUSPENDED_POWER_SAVE,
    SVR_ALERT;

    /**
     * True for the device-state warnings that the periodic checks display again and again while
     * the state lasts and take back with CmtNotificationManager.hideIfShowing. They are shown at
     * most once per suppression interval. Alerts (impact, panic, stolen vehicle), standby and GPS
     * failure are shown every time.
     */
    public static boolean shouldSuppressRepeats(ServiceNotificationType type) {
        if (type == null) {
            return false;
        }
        switch (type) {
            case ACTIVITY_RECOGNITION_PERMISSION_MISSING:
            case BACKGROUND_RESTRICTED:
            case BTLE_DISABLED:
            case GPS:
            case GPS_PERMISSION:
            case NETLOC:
            case NETLOC_PERMISSION:
            case SUSPENDED_LOW_BATTERY:
            case SUSPENDED_POWER_SAVE:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<ServiceNotificationType> CREATOR = new Creator<ServiceNotificationType>() {
        @Override
        public ServiceNotificationType createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public ServiceNotificationType[] newArray(int size) {
            return new ServiceNotificationType[size];
        }
    };
}
