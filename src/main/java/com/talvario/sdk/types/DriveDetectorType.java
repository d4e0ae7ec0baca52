/*
 * Enum of drive detector kinds with two integer encodings: explicit codes through getCode and
 * getEnum, and Parcelable support that writes the ordinal.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum DriveDetectorType implements Parcelable {
    PHONE_ONLY, TAG,
    EXTERNAL_ONLY,
    EXTERNAL_WITH_TAG;

    /**
     * The codes happen to equal the current ordinals, 0 through 3 in declaration order. Because
     * they are spelled out, reordering the constants changes what writeToParcel writes but not
     * these codes.
     */
    public static int getCode(DriveDetectorType type) {
        switch (type) {
            case TAG:
                return 1;
            case EXTERNAL_ONLY:
                return 2;
            case EXTERNAL_WITH_TAG:
                return 3;
            case PHONE_ONLY:
            default:
                return 0;
        }
    }

    /**
     * Any code other than 1, 2 or 3, negatives included, yields PHONE_ONLY.
     */
    public static DriveDetectorType getEnum(int codeValue) {
        switch (codeValue) {
            case 1:
                return TAG;
            case 2:
                return EXTERNAL_ONLY;
            case 3:
                return EXTERNAL_WITH_TAG;

            case 0:
            default:
                return PHONE_ONLY;
        }
    }

    public static final Creator<DriveDetectorType> CREATOR = new Creator<DriveDetectorType>() {
        @Override
        public DriveDetectorType createFromParcel(Parcel in) {
            // Reads back the ordinal written by writeToParcel; a value outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            return DriveDetectorType.values()[in.readInt()];
        }

        @Override
        public DriveDetectorType[] newArray(int size) {
            return new DriveDetectorType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
