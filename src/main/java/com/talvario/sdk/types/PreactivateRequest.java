package com.talvario.sdk.types;

/**
 * Body of preactivate.
 */
public class PreactivateRequest {
}
