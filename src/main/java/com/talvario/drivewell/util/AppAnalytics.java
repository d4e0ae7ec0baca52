package com.talvario.drivewell.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;

import app.helpers.Helpers;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * logger for analytics
 */
public class AppAnalytics {
	public static final String TAG = "AppAnalytics";

    public Tracker mTracker;

    public Context mContext;
    public boolean mEnableToast;

    /**
     * Toasts are off unless enabled here or through setEnableToast, which returns this for
     * chaining.
     */
    public AppAnalytics(Context context){
        mContext = context;
        mTracker = createTracker(mContext);
        mEnableToast = false;
    }

    public AppAnalytics(Context context, boolean enableToast){
        mContext = context;
        mTracker = createTracker(mContext);
        mEnableToast = enableToast;
    }

    public AppAnalytics setEnableToast(boolean enable){
        this.mEnableToast = enable;
        return this;
    }

    public Tracker createTracker(Context context) {
        Context application = context.getApplicationContext();
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(application);
        googleAnalytics.setDryRun(false);
        Log.i(TAG, "Logging Release Analytics");
        return googleAnalytics.newTracker(application.getString(R.string.google_analytics_id));
    }

    public final String getString(int name) {
        return mContext.getString(name);
    }

    public boolean isEnableToast() {
        return mEnableToast;
    }


    /**
     * Int overloads resolve string resources through mContext before sending.
     */
    public void logButtonPressAnalytics(int label, int value) {
        logButtonPressAnalytics(getString(label), getString(value), 0);
    }

    public void logButtonPressAnalytics(String label, String value) {
        logButtonPressAnalytics(label, value, 0);
    }

    /**
     * Build and sends an action event, Action analytics for UI access.
     * You need to resolve the string resources to their values before passing them in.
     * @param label   button label
     * @param value   action value
     */
    public void logActionAnalytics(String label, String value) {
        logActionAnalytics(label, value, 0);
    }

    public void logResultAnalytics(int label, int value) {
        logResultAnalytics(getString(label), getString(value));
    }

    public void logButtonPressAnalytics(String label, String value, int intValue) {
        // Argument mapping: label becomes the event category, value becomes the event action, and
        // the fixed resource string becomes the event label.
        sendAnalyticsResolved(label, value, getString(R.string.analytics_actionlabel_button_press), intValue);
    }

    /**
     * Build and sends an action event, Action analytics for UI access
     * @param label   button label such as selectionTab
     * @param value   such as mainPanel
     * @param intValue  numeric value
     */
    public void logActionAnalytics(String label, String value, int intValue) {
        sendAnalyticsResolved(label, value, getString(R.string.analytics_actionlabel_action), intValue);
    }

    public void logResultAnalytics(String label, String value) {
        logResultAnalytics(label, value, 0);
    }

    public void logResultAnalytics(String label, String value, int intValue) {
        sendAnalyticsResolved(label, value, getString(R.string.analytics_action_result), intValue);
    }

    /**
     * Build and sends an event, resolving the category and label string resources first.
     * @param category category string resource
     * @param label    label string resource
     * @param level    event label
     * @param value    numeric value
     */
    public void sendAnalytics(int category, int label, String level, int value) {
        sendAnalyticsResolved(getString(category), getString(label), level, value);
    }


    /**
     * Build and sends an event, Action analytics for UI access
     *
     * @param category category name, before calling pass the string name through getString
     * @param label    label name
     * @param level    event label
     * @param value    numeric value
     */
    public void sendAnalyticsResolved(String category, String label, String level, int value) {
        Tracker tracker = mTracker;
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // Measurement Protocol keys: &ec is the category, &ea the action, &el the label and &ev
        // the value.
        builder.set("&ec", category);
        builder.set("&ea", label);
        builder.set("&el", level);
        builder.set("&ev", Long.toString(value));
        tracker.send(builder.build());
        // toast runs on every hit and always logs the message, but it only shows when mEnableToast
        // is set.
        toast(level + " of " + label + " on " + category + ", value = " + value, Toast.LENGTH_SHORT);
    }


    /**
     * Tracks when the screen appears.
     *
     * @param screenName screen event
     */
    public void logScreenAppearance(String screenName) {
        if (mTracker != null) {
            // &cd is set on the tracker itself, so this screen name is also sent with every later
            // hit from this tracker until it is replaced.
            mTracker.set("&cd", screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            if (mEnableToast) {
                toast("Screen " + screenName + " appeared", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Report that the given screen has disappeared and that it's visible time was as given (for analytics)
     *
     * @param screenName screen name
     * @param visibleTimeMs visible time in ms
     */
    public void logScreenDisappeared(String screenName, long visibleTimeMs) {
        Tracker tracker = mTracker;
        HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder();
        // Timing hit: &utc is the screen name, &utt the time in milliseconds and &utl the fixed
        // label. Example: 1500 ms is sent as "1500".
        builder.set("&utc", screenName);
        builder.set("&utt", Long.toString(visibleTimeMs));
        builder.set("&utl", getString(R.string.analytics_screen_view_time));
        tracker.send(builder.build());
        toast("Screen " + screenName + " disappeared, timing = " + visibleTimeMs, Toast.LENGTH_SHORT);
    }

    /**
     * Uses the application context, so a toast is not tied to an activity's lifetime. A null
     * mContext is logged as a warning; a null application context returns silently.
     */
    public void toast(String msg, int length) {
        String tag = TAG;
        Helpers.logVerbose("toast: ", msg, tag);
        if (mContext == null) {
            CLog.w(tag, "toast: no context");
            return;
        }
        Context cxt = mContext.getApplicationContext();
        if (cxt == null) {
            return;
        }
        if (mEnableToast) {
            Toast toast = Toast.makeText(cxt, msg, length);
            View view = toast.getView();
            if (view != null) {
                Drawable drawable = view.getBackground();
                // SRC_IN replaces the background color with the tint while keeping its shape.
                drawable.setColorFilter(Color.rgb(128, 0, 128), PorterDuff.Mode.SRC_IN);
            }
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
