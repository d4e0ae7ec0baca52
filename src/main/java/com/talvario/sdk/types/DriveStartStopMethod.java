package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a drive was started or stopped. The server sends the constant names (stop_reason); the
 * local tables keep the codes of {@link #getDriveStartStopMethodCode} (the pending_drives column
 * is still called is_manual_start: 0 automatic, 1 manual). Parceled by ordinal.
 */
public enum DriveStartStopMethod implements Parcelable {
    AUTOMATIC,
    MANUAL,
    TAG,
    FORCED,
    INVALID_LOCATION,
    LOW_BATTERY,
    STANDBY,
    USER_LABEL;

    /**
     * Unknown codes give AUTOMATIC.
     */
    public static DriveStartStopMethod getDriveStartStopMethod(int code) {
        switch (code) {
            case 1:
                return MANUAL;
            case 2:
                return TAG;
            case 3:
                return FORCED;
            case 4:
                return INVALID_LOCATION;
            case 5:
                return LOW_BATTERY;
            case 6:
                return STANDBY;
            case 7:
                return USER_LABEL;
            case 0:
            default:
                return AUTOMATIC;
        }
    }

    /**
     * A null method gives 0, the code of AUTOMATIC.
     */
    public static int getDriveStartStopMethodCode(DriveStartStopMethod method) {
        if (method == null) {
            return 0;
        }
        switch (method) {
            case MANUAL:
                return 1;
            case TAG:
                return 2;
            case FORCED:
                return 3;
            case INVALID_LOCATION:
                return 4;
            case LOW_BATTERY:
                return 5;
            case STANDBY:
                return 6;
            case USER_LABEL:
                return 7;
            case AUTOMATIC:
            default:
                return 0;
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

    public static final Creator<DriveStartStopMethod> CREATOR = new Creator<DriveStartStopMethod>() {
        @Override
        public DriveStartStopMethod createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public DriveStartStopMethod[] newArray(int size) {
            return new DriveStartStopMethod[size];
        }
    };
}
