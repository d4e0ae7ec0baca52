/*
 * A seek bar that displays progress but swallows every touch, so only code can change its value.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.R;
import androidx.appcompat.widget.AppCompatSeekBar;

public class DisabledSeekBar extends AppCompatSeekBar {

    /**
     * Only the inflation constructor exists, so this bar is built from a layout or with an
     * AttributeSet.
     */
    public DisabledSeekBar(Context context, AttributeSet attrs) {
        // This R is appcompat's, so the bar takes the theme's standard seek bar style.
        super(context, attrs, R.attr.seekBarStyle);

        // consume every touch so the bar cannot be moved by the user
        OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true marks the touch as handled, so the seek bar's own touch handling
                // never runs.
                return true;
            }
        };
        setOnTouchListener(touchListener);
    }
}
