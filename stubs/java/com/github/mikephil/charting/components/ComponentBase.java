/*
 * Part of a small stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart), which is not
 * available to this build. Only the members TrendsAdapter and MetricsExpandableListAdapter call are
 * provided, written from those callers.
 */
package com.github.mikephil.charting.components;

import android.content.res.Resources;
import android.graphics.Color;

/** What every chart component has: whether it is shown, and its text size and colour. */
public abstract class ComponentBase {
    private boolean mEnabled = true;
    private float mTextSizePx = dpToPx(10f);
    private int mTextColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /** The size is given in dp. */
    public void setTextSize(float size) {
        mTextSizePx = dpToPx(size);
    }

    /** The size in pixels. */
    public float getTextSize() {
        return mTextSizePx;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
