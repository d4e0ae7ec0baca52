/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics v4, whose
 * play-services-analytics-impl is not available to this build). Only the members the app calls:
 * getInstance, setDryRun, setLocalDispatchPeriod and newTracker. Hits are never sent over the
 * network; trackers hand them to this instance, which keeps them in memory (unless in dry-run
 * mode) and logs them.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    static final String TAG = "GoogleAnalytics";
    /** Oldest hits are dropped beyond this many. */
    private static final int MAX_KEPT_HITS = 500;
    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> mHits = new ArrayList<>();
    private boolean mDryRun;
    private int mLocalDispatchPeriodSeconds = 1800;

    private GoogleAnalytics() {
    }

    /** One instance per process; the context is not needed without a network dispatcher. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** In dry-run mode hits are only logged, not kept. */
    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    /** How often, in seconds, kept hits would be dispatched. Nothing is sent, so it is only kept. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        mLocalDispatchPeriodSeconds = dispatchPeriodInSeconds;
        Log.v(TAG, "local dispatch period " + dispatchPeriodInSeconds + " s");
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    void keep(Map<String, String> hit) {
        Log.v(TAG, (mDryRun ? "dry run hit " : "hit ") + hit);
        if (mDryRun) {
            return;
        }
        synchronized (mHits) {
            if (mHits.size() >= MAX_KEPT_HITS) {
                mHits.remove(0);
            }
            mHits.add(hit);
        }
    }
}
