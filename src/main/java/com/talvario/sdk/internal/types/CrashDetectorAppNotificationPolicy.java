/*
 * Enumerates three policy values: backend_verified_only, always and never.
 */
package com.talvario.sdk.internal.types;

public enum CrashDetectorAppNotificationPolicy {
    backend_verified_only,
    always,
    never
}
