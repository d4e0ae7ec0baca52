/*
 * A ListView whose touch interception can be turned off. While setScrollingEnabled(false) is in
 * effect, onInterceptTouchEvent returns false, so the list never takes a touch gesture away from
 * its child views.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.talvario.sdk.CLog;

public class GraphListView extends ListView {
    public static final String TAG = "GraphListView";

    /**
     * Starts true, so by default the list intercepts touches like a plain ListView.
     */
    public boolean isScrollingEnabled = true;

    public GraphListView(final Context context) {
        super(context);
    }

    public GraphListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        CLog.d(TAG, "Robin event: " + ev.getAction());
        // Every touch action is logged at debug level before the decision is made.
        return isScrollingEnabled ?
                super.onInterceptTouchEvent(ev) : false;
    }

    public void setScrollingEnabled(boolean isScrollingEnabled) {
        this.isScrollingEnabled = isScrollingEnabled;
    }

}
