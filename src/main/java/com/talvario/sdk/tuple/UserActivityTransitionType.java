/*
 * The two directions of an activity transition; UserActivityTransition maps the platform's enter
 * and exit codes to them.
 */
package com.talvario.sdk.tuple;

public enum UserActivityTransitionType {
    ENTER,
    EXIT
}
