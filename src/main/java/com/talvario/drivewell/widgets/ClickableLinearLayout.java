package com.talvario.drivewell.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that acts as one button: it is clickable and takes the touches of its children,
 * so a tap anywhere on it goes to its click listener.
 */
public class ClickableLinearLayout extends LinearLayout {

    public ClickableLinearLayout(Context context) {
        super(context);
        setClickable(true);
    }

    public ClickableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public ClickableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
        return true;
    }
}
