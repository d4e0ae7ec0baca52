/*
 * An edit text that posts the back-key release to the shared bus before the input method sees it,
 * so listeners can tell the keyboard is being dismissed.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.R;
import androidx.appcompat.widget.AppCompatEditText;

import com.talvario.sdk.bus.BusProvider;

/**
 * A convenience widget for posting events to the bus
 * when the keyboard is pulled down.
 */

public class PreImeEditText extends AppCompatEditText {

    public PreImeEditText(Context context) {
        super(context);
    }

    public PreImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.editTextStyle);
    }

    public PreImeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the ACTION_UP of the back key is posted, so each press gives one event.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            BusProvider.bus.post(event);
        }
        // The event is still passed to the default handling, so the keyboard closes as usual.
        return super.onKeyPreIme(keyCode, event);
    }
}
