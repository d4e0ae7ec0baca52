/*
 * Records app analytics events as JSON entries in the filter engine's app_events list. Each public
 * log method fixes an action name and passes it to logEvent, which stamps the current session id
 * and wall-clock time. The foreground and exit calls open and close that session id.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.AppAnalyticsEvent;
import com.talvario.sdk.types.AppAnalyticsException;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.reflect.TypeToken;

import app.helpers.Helpers;

import java.util.Random;

public class AppAnalyticsManager {
    public static final String TAG = "AppAnalyticsManager";
    public Context mContext;
    /**
     * Null outside a session; events logged then carry no session id.
     */
    public Integer sessionId = null;

    public AppAnalyticsManager(Context context) {
        this.mContext = context;
    }

    /**
     * Builds the event, serializes it with Gson and appends it to app_events. An
     * AppAnalyticsException is logged and the event is dropped, while other exceptions propagate.
     */
    private void logEvent(AppAnalyticsScreen appAnalyticsScreen, String action, String label, Integer value) {
        try {
            AppAnalyticsEvent appAnalyticsEvent = new AppAnalyticsEvent(appAnalyticsScreen, action, label, value, this.sessionId, System.currentTimeMillis());
            FilterEngineManager.getFilterEngine(this.mContext).pushJSONListEntry("app_events", GsonHelper.getGson().toJson(appAnalyticsEvent, new TypeToken<AppAnalyticsEvent>() {}.getType()));
        } catch (AppAnalyticsException e) {
            CLog.i("AppAnalyticsManager", Helpers.newBuilder("Unable to log user analytics event ").append(e.getMessage()).toString());
        }
    }

    public void logStopDrive(String driveId) {
        logEvent(null, "cmt_stop_drive", driveId, null);
    }

    public void logStartDrive(String driveId) {
        logEvent(null, "cmt_start_drive", driveId, null);
    }

    public void logAppDidEnterForeground() {
        // The start event is logged before the new id is set, so it carries the previous id, which
        // is null after an exit or on first use.
        logEvent(null, "cmt_start_session", null, null);
        TupleWriter.pushConfigBlock(this.mContext);
        synchronized (this) {
            // The new id is a random non-negative int below Integer.MAX_VALUE.
            this.sessionId = Integer.valueOf(new Random().nextInt(Integer.MAX_VALUE));
        }
    }

    public void logAppDidExitForeground() {
        // The end event still carries the session id, which is cleared only afterwards.
        logEvent(null, "cmt_end_session", null, null);
        synchronized (this) {
            this.sessionId = null;
        }
    }

    public void logCustomEvent(AppAnalyticsScreen appAnalyticsScreen, String action, String label, Integer value) {
        logEvent(appAnalyticsScreen, action, label, value);
    }

    public void logResult(AppAnalyticsScreen appAnalyticsScreen, String label, Integer value) {
        logEvent(appAnalyticsScreen, "cmt_result", label, value);
    }

    public void logScreenDidAppear(AppAnalyticsScreen appAnalyticsScreen) {
        logEvent(appAnalyticsScreen, "cmt_screen_appear", null, null);
    }

    public void logScreenDidDisappear(AppAnalyticsScreen appAnalyticsScreen) {
        logEvent(appAnalyticsScreen, "cmt_screen_disappear", null, null);
    }

    public void logTap(AppAnalyticsScreen appAnalyticsScreen, String label, Integer value) {
        logEvent(appAnalyticsScreen, "cmt_tap", label, value);
    }
}
