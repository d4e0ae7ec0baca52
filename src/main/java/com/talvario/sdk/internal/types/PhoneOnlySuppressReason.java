package com.talvario.sdk.internal.types;

/**
 * Why a phone-only trip start was suppressed: the network environment did not change, or the
 * start is near a recent phantom trip.
 */
public enum PhoneOnlySuppressReason {
    NET,
    PHANTOM
}
