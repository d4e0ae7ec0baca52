package com.talvario.sdk.types;

/**
 * Trial for customer mode "TRIAL_USER", PolicyHolder otherwise.
 */
public enum CustomerStatus {
    Trial,
    PolicyHolder
}
