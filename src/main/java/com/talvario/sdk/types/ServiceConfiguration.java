package com.talvario.sdk.types;

import android.content.ComponentName;

/**
 * What the app tells the SDK about itself: server, API key, build mode and the components that
 * record trips and receive warnings. Handed to {@link Configuration#customizeService}.
 */
public abstract class ServiceConfiguration {
    /**
     * Logs every app-server request and response in full (debugging only).
     */
    public static boolean LOG_RAW_HTTP = false;

    public abstract boolean isReleaseMode();

    public abstract String getCmtApiKey();

    public abstract String getEndpoint();

    public abstract ComponentName getTripRecordingService();

    public abstract ComponentName getAnomalyReceiver();
}
