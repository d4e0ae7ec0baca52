package com.talvario.sdk.types;

/**
 * How a pull request is scheduled by RemoteTaskScheduler when the same request is already known:
 * NONE runs it unless it is active or queued, OK also skips it if it ran recently, FORCED always
 * runs it.
 */
public enum Delay {
    NONE,
    OK,
    FORCED
}
