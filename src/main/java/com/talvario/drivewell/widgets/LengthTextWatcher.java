/*
 * Enables or disables a button as the text changes, depending on whether the text length falls
 * within an inclusive min-to-max range. Only onTextChanged acts. A null button turns every update
 * into a no-op.
 */
package com.talvario.drivewell.widgets;

import android.text.Editable;
import android.text.TextWatcher;

public class LengthTextWatcher implements TextWatcher {
    public final int min;
    public final int max;
    public final StandardButtonHelper button;

    public LengthTextWatcher(int min, int max, StandardButtonHelper button) {
        this.min = min;
        this.max = max;
        this.button = button;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        if (sequence == null) {
            setEnabled(false);
            return;
        }
        int len = sequence.length();

        // A bound of -1 is ignored. For example, with min 3 and max -1, "ab" disables the button
        // and "abc" enables it.
        if ((min == -1 || len >= min) && (max == -1 || len <= max)) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    public void setEnabled(boolean b) {
        if (button == null) {
            return;
        }
        button.setEnabled(b);
    }
}
