package com.talvario.sdk.internal.types;

/**
 * Receives each tag address TagScanner finds, at most once until the scanner is reset.
 */
public interface TagScannerCallback {
    void handleTag(String mac);
}
