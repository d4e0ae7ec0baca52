/*
 * Part of a small stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart), which is not
 * available to this build. Only the members TrendsAdapter and MetricsExpandableListAdapter call are
 * provided, written from those callers.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * A chart with an x axis and left/right y axes. It keeps the data, the axes and the highlighted
 * values, lays out the content area inside the axis labels, maps values to pixels, draws the
 * grid and labels, and turns touches into highlights. Subclasses draw the data itself.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    private static final float LABEL_GAP_DP = 4f;

    protected T mData;
    protected Highlight[] mHighlighted;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Paint mGridBackgroundPaint = new Paint();
    private final ChartTouchListener mTouchListener;

    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mHighlightPerTapEnabled = true;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mDrawGridBackground;
    private float mExtraBottomOffsetPx;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGridPaint.setStrokeWidth(dpToPx(1f));
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mGridBackgroundPaint.setStyle(Paint.Style.FILL);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mTouchListener = new ChartTouchListener(this) {
            @Override
            protected OnChartGestureListener getGestureListener() {
                return mGestureListener;
            }

            @Override
            protected boolean isDragEnabled() {
                return mDragEnabled;
            }

            @Override
            protected void onDrag(MotionEvent event) {
                if (!mHighlightPerDragEnabled) {
                    return;
                }
                Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                if (h != null && !isHighlighted(h)) {
                    highlightValue(h, true);
                }
            }

            @Override
            protected void onTap(MotionEvent event) {
                if (!mHighlightPerTapEnabled) {
                    return;
                }
                Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                // tapping the highlighted value again clears the highlight
                highlightValue(h == null || isHighlighted(h) ? null : h, true);
            }
        };
    }

    public void setData(T data) {
        mData = data;
        mHighlighted = null;
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    /** Removes the data and any highlight, so the chart draws nothing. */
    public void clear() {
        setData(null);
    }

    /** Recomputes the value range after the data was changed. */
    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /** This stand-in does not zoom; the flag is only kept. */
    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Extra space below the x axis labels, in dp. */
    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffsetPx = dpToPx(offset);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    /** Highlights the value without telling the selection listener. */
    public void highlightValue(Highlight highlight) {
        highlightValue(highlight, false);
    }

    /**
     * Highlights the value (null, or a value not in the data, clears the highlight) and, if asked,
     * tells the selection listener.
     */
    public void highlightValue(Highlight highlight, boolean callListener) {
        Entry entry = highlight != null ? findEntry(highlight) : null;
        if (entry == null) {
            highlight = null;
            mHighlighted = null;
        } else {
            mHighlighted = new Highlight[]{highlight};
        }
        if (callListener && mSelectionListener != null) {
            if (highlight == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(entry, highlight);
            }
        }
        invalidate();
    }

    /** Highlights the entry at x in the given data set and tells the selection listener. */
    public void highlightValue(float x, int dataSetIndex) {
        Highlight highlight = null;
        IDataSet<? extends Entry> set = mData != null ? mData.getDataSetByIndex(dataSetIndex) : null;
        if (set != null) {
            for (Entry e : set.getValues()) {
                if (e.getX() == x) {
                    highlight = new Highlight(e.getX(), e.getY(), dataSetIndex);
                    break;
                }
            }
        }
        highlightValue(highlight, true);
    }

    /** Sets the highlighted values without telling the listener; null or empty clears them. */
    public void highlightValues(Highlight[] highlights) {
        mHighlighted = highlights == null || highlights.length == 0 ? null : highlights;
        invalidate();
    }

    /** The entry nearest to the touch point along x, or null without data. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) {
            return null;
        }
        layoutContent();
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        List<? extends IDataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            IDataSet<? extends Entry> set = sets.get(i);
            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }
            for (Entry e : set.getValues()) {
                float dx = Math.abs(toPixelX(e.getX()) - x);
                float dy = Math.abs(toPixelY(e.getY()) - y);
                if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                    bestDx = dx;
                    bestDy = dy;
                    best = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        return mTouchListener.onTouch(this, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        layoutContent();
        RectF content = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) {
            canvas.drawRect(content, mGridBackgroundPaint);
        }
        drawYAxes(canvas, content);
        drawXAxis(canvas, content);

        canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        drawHighlights(canvas);
        canvas.restore();

        drawValues(canvas);
    }

    /** Draws the data sets inside the content area. */
    protected abstract void drawData(Canvas canvas);

    /** Draws the marks of the highlighted values inside the content area. */
    protected abstract void drawHighlights(Canvas canvas);

    /** Draws the value labels of the data sets that show them. */
    protected abstract void drawValues(Canvas canvas);

    /** Lower end of the x range; bar charts leave half a bar of room. */
    protected float getXRangeMin() {
        return mData.getXMin();
    }

    protected float getXRangeMax() {
        return mData.getXMax();
    }

    /** Lower end of the y range when no axis minimum is set. */
    protected float getDataYMin() {
        return mData.getYMin();
    }

    /** The x positions that get a label and a vertical grid line. */
    protected abstract float[] getXLabelPositions(float contentWidth, float labelWidth);

    protected final float getYRangeMin() {
        if (mAxisLeft.isAxisMinCustom()) {
            return mAxisLeft.getAxisMinimum();
        }
        return getDataYMin();
    }

    protected final float getYRangeMax() {
        float max = mAxisLeft.isAxisMaxCustom() ? mAxisLeft.getAxisMaximum() : mData.getYMax();
        float min = getYRangeMin();
        return max > min ? max : min + 1f;
    }

    protected final float toPixelX(float x) {
        RectF content = mViewPortHandler.getContentRect();
        float min = getXRangeMin();
        float max = getXRangeMax();
        if (max <= min) {
            return content.centerX();
        }
        return content.left + (x - min) / (max - min) * content.width();
    }

    protected final float toPixelY(float y) {
        RectF content = mViewPortHandler.getContentRect();
        float min = getYRangeMin();
        float max = getYRangeMax();
        return content.bottom - (y - min) / (max - min) * content.height();
    }

    /** The label for a value: the data's formatter, or the value itself. */
    protected final String formatValue(Entry entry, int dataSetIndex) {
        IValueFormatter formatter = mData.getValueFormatter();
        if (formatter != null) {
            return formatter.getFormattedValue(entry.getY(), entry, dataSetIndex, mViewPortHandler);
        }
        float value = entry.getY();
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }

    protected final boolean isHighlighted(Highlight h) {
        if (mHighlighted == null) {
            return false;
        }
        for (Highlight current : mHighlighted) {
            if (current != null && current.getDataSetIndex() == h.getDataSetIndex() && current.getX() == h.getX()) {
                return true;
            }
        }
        return false;
    }

    /** The first entry of the highlight's data set at the highlight's x, or null. */
    protected final Entry findEntry(Highlight h) {
        IDataSet<? extends Entry> set = mData != null ? mData.getDataSetByIndex(h.getDataSetIndex()) : null;
        if (set == null) {
            return null;
        }
        for (Entry e : set.getValues()) {
            if (e.getX() == h.getX()) {
                return e;
            }
        }
        return null;
    }

    protected static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Fits the content area inside the padding, the axis labels and the extra bottom offset. */
    private void layoutContent() {
        float gap = dpToPx(LABEL_GAP_DP);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom() - mExtraBottomOffsetPx;
        if (mAxisLeft.isEnabled()) {
            left += yLabelWidth(mAxisLeft) + gap;
        }
        if (mAxisRight.isEnabled()) {
            right -= yLabelWidth(mAxisRight) + gap;
        }
        // half a label of room so that the top and bottom y labels are not cut
        float yTextHalf = Math.max(mAxisLeft.isEnabled() ? mAxisLeft.getTextSize() : 0f,
                mAxisRight.isEnabled() ? mAxisRight.getTextSize() : 0f) / 2f;
        top += yTextHalf;
        bottom -= yTextHalf;
        if (mXAxis.isEnabled()) {
            float xLabelHeight = mXAxis.getTextSize() + gap;
            if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) {
                top += xLabelHeight;
            } else {
                bottom -= xLabelHeight;
            }
        }
        mViewPortHandler.getContentRect().set(left, top, Math.max(left, right), Math.max(top, bottom));
    }

    private float yLabelWidth(YAxis axis) {
        mLabelPaint.setTextSize(axis.getTextSize());
        float width = 0f;
        for (float value : yLabelValues(axis)) {
            width = Math.max(width, mLabelPaint.measureText(axis.getFormattedLabel(value)));
        }
        return width;
    }

    private float[] yLabelValues(YAxis axis) {
        int count = axis.getLabelCount();
        float min = getYRangeMin();
        float max = getYRangeMax();
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = min + (max - min) * i / (count - 1);
        }
        return values;
    }

    private void drawYAxes(Canvas canvas, RectF content) {
        if (mAxisLeft.isDrawGridLinesEnabled() && mAxisLeft.isEnabled()) {
            mGridPaint.setColor(mAxisLeft.getGridColor());
            for (float value : yLabelValues(mAxisLeft)) {
                float y = toPixelY(value);
                canvas.drawLine(content.left, y, content.right, y, mGridPaint);
            }
        }
        float gap = dpToPx(LABEL_GAP_DP);
        drawYLabels(canvas, mAxisLeft, content.left - gap, Paint.Align.RIGHT);
        drawYLabels(canvas, mAxisRight, content.right + gap, Paint.Align.LEFT);
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        mLabelPaint.setTextSize(axis.getTextSize());
        mLabelPaint.setColor(axis.getTextColor());
        mLabelPaint.setTextAlign(align);
        for (float value : yLabelValues(axis)) {
            canvas.drawText(axis.getFormattedLabel(value), x, toPixelY(value) + axis.getTextSize() / 3f, mLabelPaint);
        }
    }

    private void drawXAxis(Canvas canvas, RectF content) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        mLabelPaint.setTextSize(mXAxis.getTextSize());
        mLabelPaint.setColor(mXAxis.getTextColor());
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        float widest = Math.max(mLabelPaint.measureText(mXAxis.getFormattedLabel(getXRangeMin())),
                mLabelPaint.measureText(mXAxis.getFormattedLabel(getXRangeMax())));
        float[] positions = getXLabelPositions(content.width(), widest);
        boolean bottom = mXAxis.getPosition() != XAxis.XAxisPosition.TOP;
        float gap = dpToPx(LABEL_GAP_DP);
        float baseline = bottom ? content.bottom + gap + mXAxis.getTextSize() : content.top - gap;
        mGridPaint.setColor(mXAxis.getGridColor());
        for (float value : positions) {
            float x = toPixelX(value);
            if (mXAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, content.top, x, content.bottom, mGridPaint);
            }
            canvas.drawText(mXAxis.getFormattedLabel(value), x, baseline, mLabelPaint);
        }
        // the axis line itself
        float axisY = bottom ? content.bottom : content.top;
        canvas.drawLine(content.left, axisY, content.right, axisY, mGridPaint);
    }
}
