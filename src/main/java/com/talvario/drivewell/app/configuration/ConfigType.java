/*
 * Configuration sources; only USER_CONFIG and REMOTE_COMPANY_CONFIG fall back during key lookup.
 */
package com.talvario.drivewell.app.configuration;

public enum ConfigType {
    DEFAULT, EMBEDDED_COMPANY_CONFIG,REMOTE_COMPANY_CONFIG, USER_CONFIG
}
