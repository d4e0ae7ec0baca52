package com.talvario.sdk;

/**
 * Handles a tag found in a Bluetooth scan.
 */
public interface TagHandler {

    void handleTag(BtScanRecord tag);

}
