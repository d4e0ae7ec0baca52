/*
 * Part of a small stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart), which is not
 * available to this build. Only the members TrendsAdapter and MetricsExpandableListAdapter call are
 * provided, written from those callers.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Draws one bar per entry, from zero up (or down) to the entry's value. */
public class BarChart extends BarLineChartBase<BarData> {
    /** Share of the space between two x positions that a bar takes. */
    private static final float BAR_WIDTH = 0.85f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Null until data is set. */
    public BarData getBarData() {
        return mData;
    }

    @Override
    protected float getXRangeMin() {
        return mData.getXMin() - 0.5f;
    }

    @Override
    protected float getXRangeMax() {
        return mData.getXMax() + 0.5f;
    }

    /** Bars grow from zero, so zero is always in range. */
    @Override
    protected float getDataYMin() {
        return Math.min(0f, mData.getYMin());
    }

    @Override
    protected float[] getXLabelPositions(float contentWidth, float labelWidth) {
        int first = (int) Math.ceil(mData.getXMin());
        int last = (int) Math.floor(mData.getXMax());
        int count = Math.max(0, last - first + 1);
        float[] positions = new float[count];
        for (int i = 0; i < count; i++) {
            positions[i] = first + i;
        }
        return positions;
    }

    @Override
    protected void drawData(Canvas canvas) {
        mRenderPaint.setStyle(android.graphics.Paint.Style.FILL);
        for (IBarDataSet set : mData.getDataSets()) {
            if (set == null) {
                continue;
            }
            mRenderPaint.setColor(set.getColor());
            for (BarEntry e : set.getValues()) {
                drawBar(canvas, e);
            }
        }
    }

    @Override
    protected void drawHighlights(Canvas canvas) {
        if (mHighlighted == null) {
            return;
        }
        for (Highlight h : mHighlighted) {
            IBarDataSet set = h != null ? mData.getDataSetByIndex(h.getDataSetIndex()) : null;
            Entry e = set != null && set.isHighlightEnabled() ? findEntry(h) : null;
            if (e == null) {
                continue;
            }
            int color = set.getHighLightColor();
            mRenderPaint.setColor(Color.argb(set.getHighLightAlpha(), Color.red(color), Color.green(color), Color.blue(color)));
            drawBar(canvas, e);
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        float gap = dpToPx(4f);
        List<IBarDataSet> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            IBarDataSet set = sets.get(i);
            if (set == null || !set.isDrawValuesEnabled()) {
                continue;
            }
            mValuePaint.setTextSize(set.getValueTextSize());
            mValuePaint.setColor(set.getValueTextColor());
            for (BarEntry e : set.getValues()) {
                float x = toPixelX(e.getX());
                // above a positive bar, below a negative one
                float y = e.getY() >= 0 ? toPixelY(e.getY()) - gap : toPixelY(e.getY()) + gap + set.getValueTextSize();
                canvas.drawText(formatValue(e, i), x, y, mValuePaint);
            }
        }
    }

    private void drawBar(Canvas canvas, Entry e) {
        float left = toPixelX(e.getX() - BAR_WIDTH / 2f);
        float right = toPixelX(e.getX() + BAR_WIDTH / 2f);
        float top = toPixelY(Math.max(e.getY(), 0f));
        float bottom = toPixelY(Math.min(e.getY(), 0f));
        canvas.drawRect(left, top, right, bottom, mRenderPaint);
    }
}
