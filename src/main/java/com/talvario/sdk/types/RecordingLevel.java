/*
 * A Parcelable enum of two recording levels that travels through a Parcel as its ordinal.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum RecordingLevel implements Parcelable {
    HIGH, LOW;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the position is stored (HIGH is 0, LOW is 1), so reordering or inserting constants
        // changes what existing parcels decode to.
        dest.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RecordingLevel> CREATOR = new Creator<RecordingLevel>() {
        @Override
        public RecordingLevel createFromParcel(Parcel in) {
            // Indexes values() with the stored int. A value outside 0..1 throws
            // ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        @Override
        public RecordingLevel[] newArray(int size) {
            return new RecordingLevel[size];
        }
    };
}
