/*
 * A RecyclerView that, after the normal measure pass, hides every child the layout manager does
 * not report as completely visible. It then sets its measured width to the horizontal span of the
 * children left visible and keeps the height from the normal pass, so a partly cut-off item is
 * never shown.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that if the horizontal padding on the item view allows you are able to see the entire item view instead of just half of it.
 *
 */
public class RecyclerViewWholeChild extends RecyclerView {

    public RecyclerViewWholeChild(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * Children must already exist for the loop to act, so visibility is decided from the layout of
     * the previous pass and then fed into the width calculation below.
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        LayoutManager layoutManager = getLayoutManager();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // hide every child that is not completely visible
            if (!layoutManager.isViewPartiallyVisible(child, true, true)) {
                Rect childOnScreen = new Rect(0, 0, 0, 0);
                child.getGlobalVisibleRect(childOnScreen);
                child.setVisibility(View.GONE);
            } else {
                child.setVisibility(View.VISIBLE);
            }
        }
        setMeasuredDimensionFromChildren(widthSpec, heightSpec);
        requestLayout();
    }

    /**
     * Width is taken as the span from the leftmost to the rightmost decorated edge, margins
     * included, of the VISIBLE children. Example: visible children spanning 10..110 and 120..220
     * give a width of 220 - 10 = 210.
     */
    private void setMeasuredDimensionFromChildren(int widthSpec, int heightSpec) {
        int count = getChildCount();
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        Rect tempRect = new Rect(0, 0, 0, 0);
        for (int index = 0; index < count; ++index) {
            final View child = getChildAt(index);
            if (child.getVisibility() == View.VISIBLE) {
                getDecoratedBoundsWithMargins(child, tempRect);
                if (tempRect.left < minX) {
                    minX = tempRect.left;
                }
                if (tempRect.right > maxX) {
                    maxX = tempRect.right;
                }
                if (tempRect.top < minY) {
                    minY = tempRect.top;
                }
                if (tempRect.bottom > maxY) {
                    maxY = tempRect.bottom;
                }
            }
        }
        // When no child is visible, maxX stays at Integer.MIN_VALUE and minX at Integer.MAX_VALUE,
        // so the test fails and the width from the normal measure pass is kept.
        int width = maxX >= minX ? maxX - minX : getMeasuredWidth();
        int height = getMeasuredHeight();
        setMeasuredDimension(width, height);
    }
}
