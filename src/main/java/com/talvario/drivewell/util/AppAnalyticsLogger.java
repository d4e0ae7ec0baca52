/*
 * Reports when an activity's screens appear or disappear to the AppAnalyticsManager held by
 * DwApplication. Each page position maps to an analytics screen, and appearances are also logged
 * to FirebaseLogger. The constructor builds the position map and fetches the manager.
 * logAnalytics(int, boolean) looks up the screen for a position and passes it to
 * logAnalytics(AppAnalyticsScreen, boolean). If the manager is null at logging time, the map and
 * manager are rebuilt first.
 */
package com.talvario.drivewell.util;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.sdk.AppAnalyticsManager;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;

import app.helpers.Helpers;

import java.util.HashMap;
import java.util.Map;

public class AppAnalyticsLogger {

    public static final String TAG = "AppAnalyticsLogger";

    /**
     * Keyed by page position starting at 0. It is replaced with a fresh map on every
     * reinitialization.
     */
    public Map<Integer, AppAnalyticsScreen> mPositionAnalyticsNameMap;
    public AppAnalyticsManager mAnalyticsManager;
    public final AppModelActivity mActivity;

    public AppAnalyticsLogger(final AppModelActivity activity) {
        CLog.i(TAG, "AppAnalyticsLogger Initialized");
        mActivity = activity;
        initScreenLogger();
    }

    /**
     * With a null activity, the map stays empty and the manager stays null, so logAnalytics(int,
     * boolean) later logs an error and returns.
     */
    private void initScreenLogger() {
        mPositionAnalyticsNameMap =  new HashMap<Integer, AppAnalyticsScreen>();
        if(mActivity == null) {
            return;
        }
        mAnalyticsManager = ((DwApplication)mActivity.getApplication()).getAnalyticsManager();

        addScreenLogsToTrack();
    }

    private void addScreenLogsToTrack() {
        mPositionAnalyticsNameMap = new HashMap<Integer, AppAnalyticsScreen>();
        mAnalyticsManager = ((DwApplication)mActivity.getApplication()).getAnalyticsManager();
        mapScreenAnalytics();
    }

    public void logAnalytics(int position, boolean appeared) {

        if(mAnalyticsManager == null){
            CLog.e(TAG, "mAnalyticsManager is null. This should not have happened. Force reinitializing it.", null);
            if(mActivity == null) {
                CLog.e(TAG, "mActivity is null. Unable to reinitialize Logger. This should not have happened", null);
                return;
            }
            // Refetches the manager from the application and refills the position map before this
            // call continues.
            initScreenLogger();
            addScreenLogsToTrack();
        }

        // Positions with no entry, such as a page index past the mapped range, are ignored without
        // logging.
        if(mPositionAnalyticsNameMap != null && mPositionAnalyticsNameMap.get(position) != null) {
            logAnalytics(mPositionAnalyticsNameMap.get(position), appeared);
        }
    }

    /**
     * Positions are numbered in insertion order, so the leaderboard flag shifts every later entry.
     * With leaderboards enabled, PROFILE is 3 and MORE_MENU is 4. With them disabled, PROFILE is
     * 2, MORE_MENU is 3, and position 4 maps to nothing.
     */
    public void mapScreenAnalytics(){
        int index = 0;
        mPositionAnalyticsNameMap.put(index++, AppAnalyticsScreenDefault.OVERVIEW);
        mPositionAnalyticsNameMap.put(index++, AppAnalyticsScreenDefault.TRIPLIST);
        if(mActivity.getResources().getBoolean(R.bool.enableLeaderboards)) {
            mPositionAnalyticsNameMap.put(index++, AppAnalyticsScreenDefault.LEADERBOARDS);
        }
        mPositionAnalyticsNameMap.put(index++, AppAnalyticsScreenDw.PROFILE);
        mPositionAnalyticsNameMap.put(index++, AppAnalyticsScreenDw.MORE_MENU);
    }

    /**
     * Both the activity and the manager are dereferenced directly, so this overload needs them to
     * be non-null. Only appearances go to Firebase.
     */
    public void logAnalytics(AppAnalyticsScreen screen, boolean appeared) {
        String appearedStr = mActivity.getString(appeared ? R.string.analytics_appeared : R.string.analytics_disappeared);
        CLog.i(TAG, mActivity.getString(R.string.analytics_device_log_event, screen.getCategory(), appearedStr));

        if(appeared) {
            mAnalyticsManager.logScreenDidAppear(screen);
            logFirebaseAnalytics(screen);
        } else {
            mAnalyticsManager.logScreenDidDisappear(screen);
        }
    }

    private void logFirebaseAnalytics(AppAnalyticsScreen screen) {
        if(mActivity == null) {
            return;
        }
        FirebaseLogger firebaseLogger = FirebaseLogger.newInstance(mActivity);
        // The screen's category string becomes the Firebase screen name.
        firebaseLogger.logScreen(mActivity, Helpers.newBuilder("").append(screen.getCategory()).toString());
    }


}
