/*
 * Draws a downward-pointing triangle whose base spans the top edge of the view and whose apex sits
 * at the bottom center. onDraw makes two passes with one shared Paint and one shared Path: a white
 * fill, then an outline stroke. Each pass rewinds the path and sets every paint property it needs,
 * so neither pass depends on settings left by the other.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.talvario.drivewell.R;

public final class InfoWindowTipView extends View {
    public Paint mPaint;
    public int mLineWidth;
    public Path mPath;

    public InfoWindowTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();

        // The dimension resource is already converted to pixels and is truncated to an int here.
        mLineWidth = (int) context.getResources().getDimension(R.dimen.infowindow_line_width);

        mPaint = new Paint();
        mPaint.setColor(0xffffffff);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int h = getMeasuredHeight();
        int w = getMeasuredWidth();

        mPath.rewind();

        // fill the triangle with opaque white
        mPaint.setColor(0xffffffff);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);
        mPath.moveTo(0,0);
        mPath.lineTo(w,0);
        mPath.lineTo(w/2, h);
        mPath.lineTo(0,0);
        canvas.drawPath(mPath, mPaint);

        // draw the outline of the triangle
        mPath.rewind();
        mPaint.setColor(Color.parseColor("#C2C2C2"));
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(mLineWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        // Only the two slanted sides are stroked, so the top edge has no outline.
        mPath.moveTo(0,0);
        mPath.lineTo(w/2, h);
        mPath.lineTo(w,0);
        canvas.drawPath(mPath, mPaint);
    }
}
