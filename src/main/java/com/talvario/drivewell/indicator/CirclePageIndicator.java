package com.talvario.drivewell.indicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of circles, one per page of a ViewPager, centered in the view. The current page's circle
 * is filled; while the user drags it slides between circles, unless snap is set, in which case it
 * moves only when a page is selected.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private static final int DEFAULT_FILL_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_STROKE_COLOR = 0xFFDDDDDD;
    private static final float DEFAULT_RADIUS_DP = 3f;
    private static final float DEFAULT_STROKE_WIDTH_DP = 1f;

    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private int mSnapPage;
    private float mPageOffset;
    private int mScrollState;
    private boolean mSnap;
    // redraws for the adapter's current page count, e.g. when pages are added after binding
    private final DataSetObserver mPagesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mRadius = DEFAULT_RADIUS_DP * density;
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(DEFAULT_STROKE_COLOR);
        mPaintStroke.setStrokeWidth(DEFAULT_STROKE_WIDTH_DP * density);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(DEFAULT_FILL_COLOR);
    }

    public void setSnap(boolean snap) {
        mSnap = snap;
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
            if (mViewPager.getAdapter() != null) {
                mViewPager.getAdapter().unregisterDataSetObserver(mPagesObserver);
            }
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        if (view.getAdapter() != null) {
            view.getAdapter().registerDataSetObserver(mPagesObserver);
        }
        mCurrentPage = mSnapPage = view.getCurrentItem();
        requestLayout();
        invalidate();
    }

    // listener that gets the pager's page changes after the indicator
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private int getPageCount() {
        return (mViewPager == null || mViewPager.getAdapter() == null) ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        if (mCurrentPage >= count) {
            mCurrentPage = count - 1;
        }
        float spacing = mRadius * 3;
        float rowWidth = (count - 1) * spacing;
        int paddingLeft = getPaddingLeft();
        float contentWidth = getWidth() - paddingLeft - getPaddingRight();
        float firstX = paddingLeft + (contentWidth - rowWidth) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float strokeRadius = mPaintStroke.getStrokeWidth() > 0 ? mRadius - mPaintStroke.getStrokeWidth() / 2f : mRadius;

        for (int i = 0; i < count; i++) {
            canvas.drawCircle(firstX + i * spacing, y, strokeRadius, mPaintStroke);
        }
        float filled = mSnap ? mSnapPage : mCurrentPage + mPageOffset;
        canvas.drawCircle(firstX + filled * spacing, y, mRadius, mPaintFill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        int desiredWidth = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + (count - 1) * mRadius + 1);
        int desiredHeight = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // A selection by code (no drag in progress) moves the circle at once.
        if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mSnapPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }
}
