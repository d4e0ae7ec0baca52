package com.talvario.sdk.types;

import java.util.List;

/**
 * Why the SDK does not record trips now (NonStartManager lists them in the order of its checks;
 * sent by name in non_start_reasons).
 */
public enum NonStartReasons {
    AIRPLANE_MODE,
    BACKGROUND_RESTRICTED,
    BT_DISABLED,
    FLEET_OFF_DUTY,
    INVALID_COUNTRY,
    LOW_BATTERY,
    NOAUTH,
    POWER_SAVE,
    REMOTE_DRIVE_DETECTOR_DISABLED,
    STANDBY_ENABLED,
    USER_AFTER_EXPIRED_DATE,
    USER_BEFORE_START_RECORDING_DATE,
    USER_DRIVE_DETECTION_DISABLED;

    /**
     * True when both lists hold the same reasons in the same order, or both are null.
     */
    public static boolean equalLists(List<NonStartReasons> first, List<NonStartReasons> second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return first.equals(second);
    }
}
