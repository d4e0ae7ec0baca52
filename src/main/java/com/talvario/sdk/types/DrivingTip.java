/*
 * Tip record that pairs display text with a numeric type held as a string. getTipType parses that
 * string into a DrivingTipType through getDrivingTipType, which logs and returns null for anything
 * it does not recognise.
 */
package com.talvario.sdk.types;

import com.talvario.sdk.CLog;

public class DrivingTip {
    public static final String TAG = "DrivingTip";

    public String tipText;
    public String tipType;

    public static enum DrivingTipType {
        NONE(0),
        PHONE_USE(1),
        BRAKING(2),
        CORNERING(3),
        ACCEL(4),
        SPEEDING(5),
        NIGHT(6),
        DISTANCE(7),
        TIME_OF_DAY(8),
        SMOOTHNESS(9),
        ROADS(10);

        /**
         * Numeric code of the tip kind. getString renders it as decimal text, so
         * getDrivingTipType(t.getString()) returns t for every constant.
         */
        public int pos;

        DrivingTipType(int pos) {
            this.pos = pos;
        }

        public int getPos(){
            return pos;
        }

        public String getString() {
            return String.valueOf(getPos());
        }
    }

    /**
     * Matches only the exact strings 0 through 10. Values such as 01, 3.0 or 5 with a trailing
     * space are unknown. A null argument also falls through to the else branch, is logged as
     * tipType=null, and yields null.
     */
    public static DrivingTipType getDrivingTipType(String type) {
        if ("0".equals(type)) {
            return DrivingTipType.NONE;
        } else if ("1".equals(type)) {
            return DrivingTipType.PHONE_USE;
        } else if ("2".equals(type)) {
            return DrivingTipType.BRAKING;
        } else if ("3".equals(type)) {
            return DrivingTipType.CORNERING;
        } else if ("4".equals(type)) {
            return DrivingTipType.ACCEL;
        } else if ("5".equals(type)) {
            return DrivingTipType.SPEEDING;
        } else if ("6".equals(type)) {
            return DrivingTipType.NIGHT;
        } else if ("7".equals(type)) {
            return DrivingTipType.DISTANCE;
        } else if ("8".equals(type)) {
            return DrivingTipType.TIME_OF_DAY;
        } else if ("9".equals(type)) {
            return DrivingTipType.SMOOTHNESS;
        } else if ("10".equals(type)) {
            return DrivingTipType.ROADS;
        } else{
            CLog.e(TAG, "Unknown tipType="+type, null);
            return null;
        }
    }

    public DrivingTip() {
    }

    public DrivingTip(String tipText, String tipType) {
        this.tipText = tipText;
        this.tipType = tipType;
    }

    /**
     * Parses tipType again on every call, and the result can be null, so callers must check it.
     */
    public DrivingTipType getTipType(){
        return getDrivingTipType(tipType);
    }

    @Override
    public String toString() {
        return new StringBuilder("DrivingTip{tipText='")
                .append(tipText).append('\'').append(", tipType='")
                .append(tipType).append('\'').append('}').toString();
    }

}
