package com.talvario.sdk.types;

/**
 * Answer of login_step1; only success or the error matters.
 */
public class RequestPinResponse extends AppServerResponse {
}
