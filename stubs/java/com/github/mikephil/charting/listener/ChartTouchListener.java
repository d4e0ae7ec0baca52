/*
 * Part of a small stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart), which is not
 * available to this build. Only the members TrendsAdapter and MetricsExpandableListAdapter call are
 * provided, written from those callers.
 */
package com.github.mikephil.charting.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * Turns a chart's touch events into gestures. The chart supplies what a drag and a tap do; this
 * class reports each gesture to the chart's OnChartGestureListener: a start once the kind of
 * gesture is known, and an end, with the last gesture seen, when the finger lifts.
 */
public abstract class ChartTouchListener implements View.OnTouchListener {

    public enum ChartGesture {
        NONE, DRAG, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }

    private final GestureDetector mDetector;
    private final int mTouchSlop;
    private ChartGesture mLastGesture = ChartGesture.NONE;
    private boolean mStartReported;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;

    protected ChartTouchListener(View chart) {
        mTouchSlop = ViewConfiguration.get(chart.getContext()).getScaledTouchSlop();
        mDetector = new GestureDetector(chart.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mDragging) {
                    return false;
                }
                mLastGesture = ChartGesture.SINGLE_TAP;
                OnChartGestureListener listener = getGestureListener();
                if (listener != null) {
                    listener.onChartSingleTapped(e);
                }
                onTap(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mLastGesture = ChartGesture.DOUBLE_TAP;
                OnChartGestureListener listener = getGestureListener();
                if (listener != null) {
                    listener.onChartDoubleTapped(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mLastGesture = ChartGesture.LONG_PRESS;
                reportStart(e);
                OnChartGestureListener listener = getGestureListener();
                if (listener != null) {
                    listener.onChartLongPressed(e);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mLastGesture = ChartGesture.FLING;
                OnChartGestureListener listener = getGestureListener();
                if (listener != null) {
                    listener.onChartFling(e1, e2, velocityX, velocityY);
                }
                return true;
            }
        });
    }

    /** The listener to report gestures to, or null. */
    protected abstract OnChartGestureListener getGestureListener();

    /** Whether moving the finger counts as a drag. */
    protected abstract boolean isDragEnabled();

    /** Called for every move while a drag is under way. */
    protected abstract void onDrag(MotionEvent event);

    /** Called for a single tap. */
    protected abstract void onTap(MotionEvent event);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastGesture = ChartGesture.NONE;
                mStartReported = false;
                mDragging = false;
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && isDragEnabled()
                        && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                    mLastGesture = ChartGesture.DRAG;
                    mStartReported = false;
                    // the drag belongs to the chart, not to a scrolling parent
                    ViewParent parent = v.getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    reportStart(event);
                }
                break;
            default:
                break;
        }
        mDetector.onTouchEvent(event);
        if (mDragging && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            onDrag(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ViewParent parent = v.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
            reportStart(event);
            OnChartGestureListener listener = getGestureListener();
            if (listener != null) {
                listener.onChartGestureEnd(event, mLastGesture);
            }
            mDragging = false;
        }
        return true;
    }

    private void reportStart(MotionEvent event) {
        if (mStartReported) {
            return;
        }
        mStartReported = true;
        OnChartGestureListener listener = getGestureListener();
        if (listener != null) {
            listener.onChartGestureStart(event, mLastGesture);
        }
    }
}
