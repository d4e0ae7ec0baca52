package com.talvario.drivewell.types;

/**
 * Permissions that the user may have granted.
 */
public enum PermissionGranted {
    /**
     * Only these two permissions are represented; others have no constant here.
     */
    EXTERNAL_STORAGE,
    FINE_LOCATION;
}
