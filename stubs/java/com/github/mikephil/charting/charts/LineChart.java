/*
 * Part of a small stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart), which is not
 * available to this build. Only the members TrendsAdapter and MetricsExpandableListAdapter call are
 * provided, written from those callers.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Draws each data set as a line through its entries in list order, with an optional fill below
 * the line and circles at the entries. A highlighted entry gets a vertical and/or horizontal
 * indicator line.
 */
public class LineChart extends BarLineChartBase<LineData> {
    /** Alpha of a plain colour fill below the line. */
    private static final int FILL_ALPHA = 85;

    private final Path mPath = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float[] getXLabelPositions(float contentWidth, float labelWidth) {
        float min = mData.getXMin();
        float max = mData.getXMax();
        if (max <= min) {
            return new float[]{min};
        }
        // as many labels as the axis asks for, but no more than fit side by side
        int fit = labelWidth > 0 ? (int) (contentWidth / (labelWidth * 1.5f)) : Integer.MAX_VALUE;
        int count = Math.max(2, Math.min(getXAxis().getLabelCount(), fit));
        float[] positions = new float[count];
        for (int i = 0; i < count; i++) {
            positions[i] = min + (max - min) * i / (count - 1);
        }
        return positions;
    }

    @Override
    protected void drawData(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        for (ILineDataSet set : mData.getDataSets()) {
            List<Entry> values = set != null ? set.getValues() : null;
            if (values == null || values.isEmpty()) {
                continue;
            }
            if (set.isDrawFilledEnabled()) {
                drawFill(canvas, set, values, content);
            }
            buildLinePath(values);
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(set.getLineWidth());
            mRenderPaint.setColor(set.getColor());
            canvas.drawPath(mPath, mRenderPaint);
            drawCircles(canvas, set, values);
        }
    }

    @Override
    protected void drawHighlights(Canvas canvas) {
        if (mHighlighted == null) {
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        for (Highlight h : mHighlighted) {
            ILineDataSet set = h != null ? mData.getDataSetByIndex(h.getDataSetIndex()) : null;
            Entry e = set != null && set.isHighlightEnabled() ? findEntry(h) : null;
            if (e == null) {
                continue;
            }
            float x = toPixelX(e.getX());
            float y = toPixelY(e.getY());
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(dpToPx(1f));
            mRenderPaint.setColor(set.getHighLightColor());
            if (set.isVerticalHighlightIndicatorEnabled()) {
                canvas.drawLine(x, content.top, x, content.bottom, mRenderPaint);
            }
            if (set.isHorizontalHighlightIndicatorEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, mRenderPaint);
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        List<ILineDataSet> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            ILineDataSet set = sets.get(i);
            if (set == null || !set.isDrawValuesEnabled()) {
                continue;
            }
            mValuePaint.setTextSize(set.getValueTextSize());
            mValuePaint.setColor(set.getValueTextColor());
            float lift = set.getCircleRadius() + dpToPx(2f);
            for (Entry e : set.getValues()) {
                canvas.drawText(formatValue(e, i), toPixelX(e.getX()), toPixelY(e.getY()) - lift, mValuePaint);
            }
        }
    }

    private void buildLinePath(List<Entry> values) {
        mPath.reset();
        for (int i = 0; i < values.size(); i++) {
            Entry e = values.get(i);
            if (i == 0) {
                mPath.moveTo(toPixelX(e.getX()), toPixelY(e.getY()));
            } else {
                mPath.lineTo(toPixelX(e.getX()), toPixelY(e.getY()));
            }
        }
    }

    private void drawFill(Canvas canvas, ILineDataSet set, List<Entry> values, RectF content) {
        buildLinePath(values);
        mPath.lineTo(toPixelX(values.get(values.size() - 1).getX()), content.bottom);
        mPath.lineTo(toPixelX(values.get(0).getX()), content.bottom);
        mPath.close();
        Drawable drawable = set.getFillDrawable();
        if (drawable != null) {
            canvas.save();
            canvas.clipPath(mPath);
            drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
            drawable.draw(canvas);
            canvas.restore();
            return;
        }
        int color = set.getFillColor();
        mRenderPaint.setStyle(Paint.Style.FILL);
        mRenderPaint.setColor(Color.argb(FILL_ALPHA, Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawPath(mPath, mRenderPaint);
    }

    private void drawCircles(Canvas canvas, ILineDataSet set, List<Entry> values) {
        float radius = set.getCircleRadius();
        if (radius <= 0f) {
            return;
        }
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (Entry e : values) {
            float x = toPixelX(e.getX());
            float y = toPixelY(e.getY());
            mRenderPaint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, radius, mRenderPaint);
            if (set.isDrawCircleHoleEnabled()) {
                mRenderPaint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, radius / 2f, mRenderPaint);
            }
        }
    }
}
