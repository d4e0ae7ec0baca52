package com.talvario.sdk.util;

import android.os.Parcel;

import java.util.Date;

/**
 * Writes and reads nullable values to a Parcel. Each value is preceded by a presence flag, so a
 * null comes back as null; every write must be read back with the matching read, in the same
 * order.
 */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    public static void writeBoolean(Parcel dest, Boolean value) {
        // -1 marks null, 0 false and 1 true.
        dest.writeInt(value == null ? -1 : (value ? 1 : 0));
    }

    public static Boolean readBoolean(Parcel in) {
        int value = in.readInt();
        if (value < 0) {
            return null;
        }
        return value != 0;
    }

    public static void writeDate(Parcel dest, Date value) {
        writeLong(dest, value == null ? null : value.getTime());
    }

    public static Date readDate(Parcel in) {
        Long time = readLong(in);
        return time == null ? null : new Date(time);
    }

    public static void writeInteger(Parcel dest, Integer value) {
        dest.writeByte((byte) (value == null ? 0 : 1));
        if (value != null) {
            dest.writeInt(value);
        }
    }

    public static Integer readInteger(Parcel in) {
        if (in.readByte() == 0) {
            return null;
        }
        return in.readInt();
    }

    public static void writeLong(Parcel dest, Long value) {
        dest.writeByte((byte) (value == null ? 0 : 1));
        if (value != null) {
            dest.writeLong(value);
        }
    }

    public static Long readLong(Parcel in) {
        if (in.readByte() == 0) {
            return null;
        }
        return in.readLong();
    }
}
