package com.talvario.drivewell.interfaces;

/**
 * Told when a drive fetched again on request (DrivesApiHandler.syncForcedFetchDriveDetails) has
 * been stored.
 */
public interface ForceRefreshDrive {

    void handleForceRefresh();
}
