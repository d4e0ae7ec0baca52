/*
 * Two-state duty status: a driver is either on or off duty.
 */
package com.talvario.sdk.types;

public enum DriverSchedule {
    ON_DUTY,
    OFF_DUTY
}
