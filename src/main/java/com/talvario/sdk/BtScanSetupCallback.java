package com.talvario.sdk;

/**
 * Result of registering or unregistering a Bluetooth scan. Exactly one of the two methods is
 * called; the exception may be null.
 */
public interface BtScanSetupCallback {
    void onSuccess();

    void onFailure(Exception e);
}
