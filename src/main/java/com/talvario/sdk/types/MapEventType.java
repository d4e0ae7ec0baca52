package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kind of an event shown on a trip map. The declaration order is relied on:
 * Utils.getRawEventType and Utils.shouldSuppressEvent switch on ordinal() (0 HARD_BRAKE,
 * 1 HARD_ACCEL, 2 HARD_TURN, 3 PHONE_MOVED, 4 SPEEDING, 5 CALLING, 6 TAPPING, 7 UNKNOWN).
 * Parceled by ordinal.
 */
public enum MapEventType implements Parcelable {
    HARD_BRAKE,
    HARD_ACCEL,
    HARD_TURN,
    PHONE_MOVED,
    SPEEDING,
    CALLING,
    TAPPING,
    UNKNOWN;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<MapEventType> CREATOR = new Creator<MapEventType>() {
        @Override
        public MapEventType createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public MapEventType[] newArray(int size) {
            return new MapEventType[size];
        }
    };
}
