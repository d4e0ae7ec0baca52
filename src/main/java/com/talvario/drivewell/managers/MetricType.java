/*
 * Gives each driving metric a stable integer id, numbered 0 to 17 in declaration order, and looks
 * a metric up by that id.
 */
package com.talvario.drivewell.managers;

public enum MetricType {

    BRAKE_ACCELERATION (0),
    NIGHT_DRIVING (1),
    BRAKING (2),
    CORNERING (3),
    ACCELERATION (4),
    SPEEDING (5),
    PHONE_DISTRACTION (6),
    PHONE_CALL (7),
    PHONE_TAPPING (8),
    IDLE_TIME (9),
    DISTANCE_DRIVEN (10),
    PHONE_MOTION_DURATION (11),
    SPEEDING_DURATION (12),
    PHONE_CALL_DURATION (13),
    PHONE_TAPPING_DURATION (14),
    DRIVE_TIME (15),
    DRIVES (16),
    EVENTS (17);

    public final int id;
    private MetricType(int id) {
        this.id = id;
    }

    /**
     * Scans every constant for a matching id. An unknown id, such as 18 or -1, gives null rather
     * than an exception.
     */
    public static MetricType fromId(int id) {
        for (MetricType type : values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }
}
