/*
 * Names the two Bluetooth scan kinds, tag and SVR.
 */
package com.talvario.sdk;

public enum BtScanType {
    TAG,
    SVR
}
