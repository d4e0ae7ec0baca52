package com.talvario.sdk.types;

/**
 * Answer of deauthorize_device; only success or the error matters.
 */
public class DeauthorizeDeviceResponse extends AppServerResponse {
}
