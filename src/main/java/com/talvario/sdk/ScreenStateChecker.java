/*
 * Answers whether the device is interactive by querying the system PowerManager fetched once at
 * construction.
 */
package com.talvario.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/** Check if the device is interactive.
 */

public class ScreenStateChecker {
    public final PowerManager powerManager;

    public ScreenStateChecker(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Deprecated
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isScreenOn() {
        return powerManager.isScreenOn();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private boolean isInteractive() {
        return powerManager.isInteractive();
    }

    /**
     * Relies on PowerManager.isInteractive, which reflects the device's interactive state rather
     * than only whether the display is lit.
     */
    public boolean isDeviceInteractive() {
        return isInteractive();
    }
}
