/*
 * Draws a ring gauge of monthly distance: a full background circle, a progress arc for the share
 * used, and four centered text lines. inflate stores the values, picks the colors and requests a
 * redraw. onMeasure computes the center, the circle path and the arc bounds. onDraw paints from
 * this shared state, so it relies on a measure pass having run before it.
 */
package com.talvario.drivewell.widgets;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;

public class MonthlyMilesView extends View {

    /**
     * Both ring paints use this value directly as a pixel stroke width, and onMeasure uses it
     * minus 22 as a dp margin.
     */
    public static final int STROKE_WIDTH = 70;
    public static final int TEXT_SIZE_MAIN = 60;
    /**
     * Threshold on the remaining percentage: at or below it, inflate switches to the
     * increased-budget color.
     */
    public static final int LIMIT = 20;

    public final Paint progressPaint = new Paint();
    public final Paint backgroundPaint = new Paint();
    public final Paint mainTextPaint = new Paint();
    public final Paint bottomFirstTextPaint = new Paint();
    public final Paint bottomSecondTextPaint = new Paint();

    public final Path path = new Path();

    public float valueUsed;
    public float valueTotal;
    public int valuesLeft;
    public boolean showMiles;

    /**
     * Square bounds for the progress arc, holding null until onMeasure runs.
     */
    public RectF mRectF;
    public int centerX;
    public int centerY;

    public MonthlyMilesView(Context context) {
        super(context);
        initUI(context);
    }

    public MonthlyMilesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public MonthlyMilesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI(context);
    }

    public MonthlyMilesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initUI(context);
    }

    private void initUI(Context context) {
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(STROKE_WIDTH);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.dw_city_text));

        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(STROKE_WIDTH);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.light_gray_6));

        mainTextPaint.setAntiAlias(true);
        mainTextPaint.setStyle(Paint.Style.FILL);
        mainTextPaint.setColor(ContextCompat.getColor(context, R.color.dw_city_text));
        mainTextPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.roboto));

        bottomFirstTextPaint.setAntiAlias(true);
        bottomFirstTextPaint.setStyle(Paint.Style.FILL);
        bottomFirstTextPaint.setColor(ContextCompat.getColor(context, R.color.body_text));

        bottomSecondTextPaint.setAntiAlias(true);
        bottomSecondTextPaint.setStyle(Paint.Style.FILL);
        bottomSecondTextPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.roboto));
        bottomSecondTextPaint.setColor(ContextCompat.getColor(context, R.color.body_text));

        // The main text is 60sp in pixels; the two lower styles are a quarter and a sixth of that,
        // matching 15sp and 10sp.
        float pixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_MAIN, getResources().getDisplayMetrics());
        mainTextPaint.setTextSize(pixelSize);
        bottomFirstTextPaint.setTextSize(pixelSize / 4);
        bottomSecondTextPaint.setTextSize(pixelSize / 6);
    }

    public int dpToPixel(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void drawTextCentred(Canvas canvas, String mainText) {

        String bottomFirstText = getContext().getString(R.string.dash_card_monthly_miles_left);
        // getPercentageUsed returns 100 minus the used percentage, so this line shows the share
        // still left, followed by a suffix string.
        String bottomSecondText = getPercentageUsed() + getResources().getString(R.string.dash_card_monthly_miles_percentage_left);
        String bottomThirdText;

        if (showMiles) {
            // The total line shows the distance used, truncated to an int, in a miles or kilometre
            // format chosen by showMiles.
            bottomThirdText = String.format(getContext().getString(R.string.dash_card_monthly_miles_total_mi), (int) valueUsed);
        } else {
            bottomThirdText = String.format(getContext().getString(R.string.dash_card_monthly_miles_total_km), (int) valueUsed);
        }
        int padding = 10;
        int doublePadding = 20;

        Rect bound1 = new Rect();
        // Every line is centered horizontally by subtracting its bounds' center X from centerX.
        // Bounds are measured from the baseline, so exactCenterY is usually negative, and
        // subtracting it moves a baseline down. The 30 here and the padding values are raw pixels.
        mainTextPaint.getTextBounds(mainText, 0, mainText.length(), bound1);
        canvas.drawText(mainText, centerX - bound1.exactCenterX(), centerY - bound1.exactCenterY() / 2 - 30, mainTextPaint);

        Rect bound2 = new Rect();
        bottomFirstTextPaint.getTextBounds(bottomFirstText, 0, bottomFirstText.length(), bound2);
        // Each later line subtracts the vertical centers of the lines above it, which stacks the
        // lines below the main number in order.
        canvas.drawText(bottomFirstText, centerX - bound2.exactCenterX(), centerY - bound1.exactCenterY() - bound2.exactCenterY() - doublePadding, bottomFirstTextPaint);

        Rect bound3 = new Rect();
        bottomSecondTextPaint.getTextBounds(bottomSecondText, 0, bottomSecondText.length(), bound3);
        canvas.drawText(bottomSecondText, centerX - bound3.exactCenterX(), centerY - bound1.exactCenterY() - bound2.exactCenterY() * 2 - bound3.exactCenterY() * 2, bottomSecondTextPaint);

        Rect bound4 = new Rect();
        // The fourth line reuses the third line's paint, so the two share the same size and font.
        bottomSecondTextPaint.getTextBounds(bottomThirdText, 0, bottomThirdText.length(), bound4);
        canvas.drawText(bottomThirdText, centerX - bound4.exactCenterX(), centerY - bound1.exactCenterY() - bound2.exactCenterY() * 2 - bound3.exactCenterY() * 2 - bound4.exactCenterY() * 2 + padding, bottomSecondTextPaint);

    }

    private float getPercentageAngle() {
        // Used divided by total, times 360, gives the sweep in degrees; for example, 150 of 1000
        // sweeps 54 degrees.
        return (valueUsed / valueTotal) * 360;
    }

    private int getPercentageUsed() {
        // For example, used 150 of 1000 gives 15.0, which the cast makes 15, and the method
        // returns 85.
        return 100 - (int)((valueUsed * 100) / valueTotal);
    }

    public void inflate(int valueUsed, int valueTotal, boolean showMiles) {
        this.valueUsed = valueUsed;
        this.valueTotal = valueTotal;
        this.showMiles = showMiles;
        // This is the big center number; it goes negative when the amount used exceeds the total.
        this.valuesLeft = (int) (this.valueTotal - this.valueUsed);


        int percentageUsed = getPercentageUsed();



        // For example, used 850 of 1000 leaves 15, which is at or below 20, so the number and the
        // arc take the increased-budget color; used 150 leaves 85 and keeps the default color.
        if (percentageUsed <= LIMIT) {
            int color =  ContextCompat.getColor(getContext(), R.color.monthly_miles_increased_budget_color);
            mainTextPaint.setColor(color);
            progressPaint.setColor(color);
        } else {
            int color = ContextCompat.getColor(getContext(), R.color.dw_city_text);
            mainTextPaint.setColor(color);
            progressPaint.setColor(color);
        }

        // Requests a redraw so onDraw picks up the new values and colors.
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Get the width and height of canvas
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Sizes come straight from the measure specs whatever their mode; the measured dimensions
        // set by super are left as they are.
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Determine the radius of circle
        int radius = (Math.min(desiredWidth, desiredHeight)-dpToPixel(STROKE_WIDTH - 22))/2;

        // Center the circle in the view
        centerX = desiredWidth/2;
        centerY = desiredHeight/2;
        path.addCircle(centerX, centerY, radius, Path.Direction.CW);
        // reset clears every circle added before, including those from earlier measure passes, so
        // the path holds one circle for the current size.
        path.reset();
        path.addCircle(centerX, centerY, radius, Path.Direction.CW);

        // Determine the progress arc rectangle size
        mRectF = new RectF(centerX-radius,
                centerY-radius,
                centerX+radius, centerY+radius
        );
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background ring is drawn first so that the progress arc paints over it.
        canvas.drawPath(path, backgroundPaint);
        // The arc starts at 270 degrees, the top of the circle, and a positive sweep runs
        // clockwise.
        canvas.drawArc(
                mRectF, //bounds of the oval
                270f,
                getPercentageAngle(), //given arc angle
                false, //draw only the arc, not the arc with center
                progressPaint); //paint to be used for this arc

        drawTextCentred(canvas, String.valueOf(valuesLeft));
    }
}
